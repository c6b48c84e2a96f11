/*
 * Factory for the Azure DevOps remediate handler under the AZDO_REMEDIATE_JOB job type. It builds
 * a new handler from the stored container whenever asked.
 */
package com.valsanor.bolt.scheduler.consumer.factory;

import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandlerFactory;
import com.valsanor.bolt.scheduler.consumer.handlers.AzdoRemediateJobHandler;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;

public class AzdoRemediateJobHandlerFactory extends ScheduledJobHandlerFactory {

    private IocContainer ioc;
    private ScmService scmService;

    public AzdoRemediateJobHandlerFactory(IocContainer ioc) {
        this.ioc = ioc;
        this.scmService = ioc.get(ScmService.class);
    }

    @Override
    public boolean shouldInstantiate() {
        // Azure DevOps is the only SCM type for which this returns true.
        return scmService.getScmType().equals(ScmType.AZURE_DEVOPS);
    }

    @Override
    public JobType getJobType() {
        return JobType.AZDO_REMEDIATE_JOB;
    }

    @Override
    public ScheduledJobHandler createHandler() {
        // Each new handler in turn creates its own RateLimitManager and RemediateManager.
        return new AzdoRemediateJobHandler(ioc);
    }
}
