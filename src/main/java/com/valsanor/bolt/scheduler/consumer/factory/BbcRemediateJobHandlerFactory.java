/*
 * Factory for the Bitbucket Cloud remediate handler under the BBC_REMEDIATE_JOB job type. It keeps
 * the container for building handlers and the ScmService for the applicability check.
 */
package com.valsanor.bolt.scheduler.consumer.factory;

import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandlerFactory;
import com.valsanor.bolt.scheduler.consumer.handlers.BbcRemediateJobHandler;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;

public class BbcRemediateJobHandlerFactory extends ScheduledJobHandlerFactory {
    private IocContainer ioc;
    private ScmService scmService;

    public BbcRemediateJobHandlerFactory(IocContainer ioc) {
        this.ioc = ioc;
        this.scmService = ioc.get(ScmService.class);
    }

    @Override
    public boolean shouldInstantiate() {
        // True only for BITBUCKET_CLOUD; plain Bitbucket is handled by
        // BbRemediateJobHandlerFactory.
        return scmService.getScmType().equals(ScmType.BITBUCKET_CLOUD);
    }

    @Override
    public JobType getJobType() {
        return JobType.BBC_REMEDIATE_JOB;
    }

    @Override
    public ScheduledJobHandler createHandler() {
        // Each call returns a new handler instance.
        return new BbcRemediateJobHandler(ioc);
    }
}
