/*
 * Factory for the GitLab server remediate handler under the GLS_REMEDIATE_JOB job type. It keeps
 * the container for building handlers and the ScmService for deciding applicability.
 */
package com.valsanor.bolt.scheduler.consumer.factory;

import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandlerFactory;
import com.valsanor.bolt.scheduler.consumer.handlers.GlsRemediateJobHandler;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;

public class GlsRemediateJobHandlerFactory extends ScheduledJobHandlerFactory {

    private IocContainer ioc;
    private ScmService scmService;

    public GlsRemediateJobHandlerFactory(IocContainer ioc) {
        this.ioc = ioc;
        this.scmService = ioc.get(ScmService.class);
    }

    @Override
    public boolean shouldInstantiate() {
        // True only when the configured SCM type is GITLAB_SERVER.
        return scmService.getScmType().equals(ScmType.GITLAB_SERVER);
    }

    @Override
    public JobType getJobType() {
        return JobType.GLS_REMEDIATE_JOB;
    }

    @Override
    public ScheduledJobHandler createHandler() {
        // Each call returns a new handler built from the stored container.
        return new GlsRemediateJobHandler(ioc);
    }
}
