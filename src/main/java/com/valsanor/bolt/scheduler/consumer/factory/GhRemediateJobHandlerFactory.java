/*
 * Factory for the GitHub remediate handler under the GH_REMEDIATE_JOB job type. It applies only
 * when the ScmService reports GITHUB. The handler it builds is given an installation source chosen
 * by the environment type.
 */
package com.valsanor.bolt.scheduler.consumer.factory;

import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandlerFactory;
import com.valsanor.bolt.scheduler.consumer.handlers.GhRemediateJobHandler;
import com.valsanor.bolt.scheduler.consumer.installation.GhInstallationApiSource;
import com.valsanor.bolt.scheduler.consumer.installation.GhInstallationDbSource;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;

public class GhRemediateJobHandlerFactory extends ScheduledJobHandlerFactory {
    private IocContainer ioc;
    private ScmService scmService;

    public GhRemediateJobHandlerFactory(IocContainer ioc) {
        this.ioc = ioc;
        this.scmService = ioc.get(ScmService.class);
    }

    @Override
    public boolean shouldInstantiate() {
        // The SCM type is read from the service at call time, not at construction.
        return scmService.getScmType().equals(ScmType.GITHUB);
    }

    @Override
    public JobType getJobType() {
        return JobType.GH_REMEDIATE_JOB;
    }

    @Override
    public ScheduledJobHandler createHandler() {
        // SAAS environments get the database installation source, and any other environment type
        // gets the API source. The environment type is checked on every createHandler call, so
        // each handler is built with the source current at that moment.
        if (scmService.getEnvironmentType().equals(EnvironmentType.SAAS)) {
            return new GhRemediateJobHandler(ioc, new GhInstallationDbSource(ioc));
        } else {
            return new GhRemediateJobHandler(ioc, new GhInstallationApiSource(ioc));
        }
    }
}
