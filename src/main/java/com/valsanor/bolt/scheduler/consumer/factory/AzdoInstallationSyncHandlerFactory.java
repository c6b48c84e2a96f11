/*
 * Factory for the Azure DevOps installation sync handler. It reports the AZDO_INSTALLATION_SYNC
 * job type and applies only when the ScmService reports Azure DevOps. Each createHandler call
 * builds a new AzdoInstallationSyncHandler from the stored container.
 */
package com.valsanor.bolt.scheduler.consumer.factory;

import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandlerFactory;
import com.valsanor.bolt.scheduler.consumer.handlers.AzdoInstallationSyncHandler;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;

public class AzdoInstallationSyncHandlerFactory extends ScheduledJobHandlerFactory {

    private IocContainer ioc;
    private ScmService scmService;

    public AzdoInstallationSyncHandlerFactory(IocContainer ioc) {
        this.ioc = ioc;
        this.scmService = ioc.get(ScmService.class);
    }

    @Override
    public boolean shouldInstantiate() {
        // The SCM type is read from the service on each call, not cached at construction.
        return scmService.getScmType().equals(ScmType.AZURE_DEVOPS);
    }

    @Override
    public JobType getJobType() {
        return JobType.AZDO_INSTALLATION_SYNC;
    }

    @Override
    public ScheduledJobHandler createHandler() {
        return new AzdoInstallationSyncHandler(ioc);
    }
}
