/*
 * Subclasses need a public constructor taking an IocContainer, since the module builds them
 * through that constructor by reflection; getJobType becomes the key of the handler map.
 */
package com.valsanor.bolt.scheduler.consumer;

import com.valsanor.bolt.model.scheduler.JobType;

/**
 * Creates the handler of one job type. ScheduledJobConsumerModule finds every factory in the
 * factory package, builds it with the IocContainer, and keeps the handler of each factory whose
 * shouldInstantiate is true for this deployment.
 */
public abstract class ScheduledJobHandlerFactory {

    public abstract boolean shouldInstantiate();

    public abstract JobType getJobType();

    public abstract ScheduledJobHandler createHandler();
}
