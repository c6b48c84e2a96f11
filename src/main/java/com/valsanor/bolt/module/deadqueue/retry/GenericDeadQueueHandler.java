/*
 * Dead-queue handler that resends every message within the retry limit and takes the log context
 * from the message when its type carries one.
 */
package com.valsanor.bolt.module.deadqueue.retry;

import com.valsanor.bolt.model.scan.results.queue.PublishSastResultsMsg;
import com.valsanor.bolt.model.scan.results.queue.ScanFailedMsg;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.queue.QueueMessage;

public class GenericDeadQueueHandler<T extends QueueMessage> extends DeadQueueHandler<T> {

    /* Constructor */
    public GenericDeadQueueHandler(IocContainer ioc, String queueName,  int maxRetries, Class<T> messageType){
        this(ioc, queueName, maxRetries, messageType, false);
    }
    public GenericDeadQueueHandler(IocContainer ioc, String queueName,  int maxRetries, Class<T> messageType, boolean isPersistenceQueue) {
        super(ioc, queueName, maxRetries, messageType, isPersistenceQueue);
    }

    /* Protected Methods */
    @Override
    protected boolean additionalHandleLogic(LogContext logContext, T msg){
        // Always true, so whether a message is retried depends only on its retry count in
        // DeadQueueHandler.
        return true;
    }

    @Override
    protected String getLogContext(LogContext logContext, T msg){
        // Scan-failure and SAST-result messages carry their own log context string; any other type
        // falls back to the one held by the LogContext passed in.
        if (msg instanceof ScanFailedMsg) {
            return ((ScanFailedMsg) msg).getLogCtx();
        }
        else if (msg instanceof PublishSastResultsMsg) {
            return ((PublishSastResultsMsg) msg).getLogCtx();
        }
        return logContext.getLogContext();
    }
}
