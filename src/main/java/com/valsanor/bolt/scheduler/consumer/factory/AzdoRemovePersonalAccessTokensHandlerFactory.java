/*
 * Factory for the Azure DevOps personal access token removal handler, bound to the AZDO_REMOVE_PAT
 * job type. It keeps the container to build handlers later.
 */
package com.valsanor.bolt.scheduler.consumer.factory;

import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandlerFactory;
import com.valsanor.bolt.scheduler.consumer.handlers.AzdoRemovePersonalAccessTokensHandler;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;

public class AzdoRemovePersonalAccessTokensHandlerFactory extends ScheduledJobHandlerFactory {

    private IocContainer ioc;
    private ScmService scmService;

    public AzdoRemovePersonalAccessTokensHandlerFactory(IocContainer ioc) {
        this.ioc = ioc;
        this.scmService = ioc.get(ScmService.class);
    }

    @Override
    public boolean shouldInstantiate() {
        // True only when the configured SCM type is Azure DevOps, matching the other Azure DevOps
        // factories.
        return scmService.getScmType().equals(ScmType.AZURE_DEVOPS);
    }

    @Override
    public JobType getJobType() {
        return JobType.AZDO_REMOVE_PAT;
    }

    @Override
    public ScheduledJobHandler createHandler() {
        // A new handler instance is created from the stored container on every call.
        return new AzdoRemovePersonalAccessTokensHandler(ioc);
    }
}
