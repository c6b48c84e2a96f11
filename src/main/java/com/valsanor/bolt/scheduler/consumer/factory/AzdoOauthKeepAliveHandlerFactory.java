/*
 * Decides whether the Azure DevOps OAuth keep-alive job runs at all, and supplies it when it does.
 * shouldInstantiate compares the SCM type from ScmService with AZURE_DEVOPS, getJobType reports
 * the keep-alive job type, and createHandler builds a new AzdoOauthKeepAliveHandler from the same
 * container that this factory was given.
 */
package com.valsanor.bolt.scheduler.consumer.factory;

import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandlerFactory;
import com.valsanor.bolt.scheduler.consumer.handlers.AzdoOauthKeepAliveHandler;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;

/**
 * Instantiates the Entra OAuth keep-alive job, but only when the SCM is Azure DevOps.
 */
public class AzdoOauthKeepAliveHandlerFactory extends ScheduledJobHandlerFactory {

    /**
     * Kept so that createHandler can pass the container on. ScmService is resolved once in the
     * constructor and reused by every shouldInstantiate call.
     */
    private IocContainer ioc;
    private ScmService scmService;

    public AzdoOauthKeepAliveHandlerFactory(IocContainer ioc) {
        this.ioc = ioc;
        this.scmService = ioc.get(ScmService.class);
    }

    @Override
    public boolean shouldInstantiate() {

        return scmService.getScmType().equals(ScmType.AZURE_DEVOPS);
    }

    @Override
    public JobType getJobType() {

        return JobType.AZDO_OAUTH_KEEP_ALIVE;
    }

    @Override
    public ScheduledJobHandler createHandler() {

        return new AzdoOauthKeepAliveHandler(ioc);
    }
}
