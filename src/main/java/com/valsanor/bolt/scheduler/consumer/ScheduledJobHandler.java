/*
 * Base of the per-type handlers: the constructor takes the logger from the IocContainer under the
 * concrete subclass's name, and subclasses implement getJobType and handleMessage, using
 * isValidMessage and hasPayload as guards that log and return false and leave the result to the
 * caller.
 */
package com.valsanor.bolt.scheduler.consumer;

import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.utils.StringUtils;

/**
 * Handles the scheduled-job messages of one job type. ScheduledJobConsumerModule dispatches each
 * message to the handler whose getJobType matches the message's.
 */
public abstract class ScheduledJobHandler {

    protected IocContainer ioc;
    protected Logger logger;

    public ScheduledJobHandler(IocContainer ioc) {
        this.ioc = ioc;
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(getClass());
    }

    /**
     * Must match the type its factory reports, since the module keys handlers by the factory's
     * getJobType while isValidMessage checks this one.
     */
    public abstract JobType getJobType();

    /**
     * Called by ScheduledJobConsumerModule with the context built from the message; an exception
     * thrown here is logged there and counted as FAILED.
     */
    public abstract HandleMessageResults handleMessage(LogContext logContext, ScheduledJobMsg msg);

    /**
     * A message is valid when it is present and carries this handler's job type.
     */
    protected boolean isValidMessage(LogContext logContext, ScheduledJobMsg msg) {
        if (msg == null || msg.getJobType() != getJobType()) {
            logger.error(logContext, "Invalid scheduled job message for job type " + getJobType());
            return false;
        }
        return true;
    }

    protected boolean hasPayload(LogContext logContext, ScheduledJobMsg msg) {
        // A payload of only whitespace counts as missing.
        if (msg == null || StringUtils.isBlankOrWhitespace(msg.getPayload())) {
            logger.error(logContext, "Scheduled job message has no payload. Job type: " + getJobType());
            return false;
        }
        return true;
    }
}
