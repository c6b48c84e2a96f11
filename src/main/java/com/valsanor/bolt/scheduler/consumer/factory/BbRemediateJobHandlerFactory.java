/*
 * Factory for the Bitbucket remediate handler under the BB_REMEDIATE_JOB job type. It holds the
 * container to build handlers later and the ScmService to decide whether it applies.
 */
package com.valsanor.bolt.scheduler.consumer.factory;

import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandlerFactory;
import com.valsanor.bolt.scheduler.consumer.handlers.BbRemediateJobHandler;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;

public class BbRemediateJobHandlerFactory extends ScheduledJobHandlerFactory {
    private IocContainer ioc;
    private ScmService scmService;

    public BbRemediateJobHandlerFactory(IocContainer ioc) {
        this.ioc = ioc;
        this.scmService = ioc.get(ScmService.class);
    }

    @Override
    public boolean shouldInstantiate() {
        // Matches ScmType.BITBUCKET only; Bitbucket Cloud has its own factory with
        // BBC_REMEDIATE_JOB.
        return scmService.getScmType().equals(ScmType.BITBUCKET);
    }

    @Override
    public JobType getJobType() {
        return JobType.BB_REMEDIATE_JOB;
    }

    @Override
    public ScheduledJobHandler createHandler() {
        // Each call returns a new handler built from the stored container.
        return new BbRemediateJobHandler(ioc);
    }

}
