/*
 * Factory for the Azure DevOps integration sync handler, tied to the AZDO_INTEGRATION_SYNC job
 * type. It applies only when the ScmService reports Azure DevOps.
 */
package com.valsanor.bolt.scheduler.consumer.factory;

import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandlerFactory;
import com.valsanor.bolt.scheduler.consumer.handlers.AzdoIntegrationSyncHandler;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;

public class AzdoIntegrationSyncHandlerFactory extends ScheduledJobHandlerFactory {

    private IocContainer ioc;
    /**
     * Resolved once in the constructor; shouldInstantiate compares its SCM type.
     */
    ScmService scmService;

    public AzdoIntegrationSyncHandlerFactory(IocContainer ioc) {
        this.ioc = ioc;
        this.scmService = ioc.get(ScmService.class);
    }

    @Override
    public boolean shouldInstantiate() {
        return scmService.getScmType().equals(ScmType.AZURE_DEVOPS);
    }

    @Override
    public JobType getJobType() {
        return JobType.AZDO_INTEGRATION_SYNC;
    }

    @Override
    public ScheduledJobHandler createHandler() {
        // Each call returns a fresh handler, which resolves its own dependencies and opens its own
        // queue producer from the container.
        return new AzdoIntegrationSyncHandler(ioc);
    }

}
