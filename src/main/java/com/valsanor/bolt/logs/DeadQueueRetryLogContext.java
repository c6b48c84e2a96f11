/*
 * Holds log context for retries from a dead queue, adding the queue name and retry count to the
 * base LogContext text. The copy constructor carries both fields across, so a retry can start from
 * a copy of the previous context.
 */
package com.valsanor.bolt.logs;

import com.valsanor.common.logger.LogContext;

public class DeadQueueRetryLogContext extends LogContext {

    private String queueName;
    /**
     * Defaults to 0, so a context that never had setRetryCount called still prints RETRY_COUNT=0.
     */
    private int    retryCount;

    // ----------------------------------------------------------------
    // Construction and initialization
    // ----------------------------------------------------------------

    public DeadQueueRetryLogContext() {
        super();
    }

    public DeadQueueRetryLogContext(DeadQueueRetryLogContext logCtx) {
        super(logCtx);
        queueName = logCtx.queueName;
        retryCount = logCtx.retryCount;
    }

    // ----------------------------------------------------------------
    // Public / protected API
    // ----------------------------------------------------------------

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public String toString() {
        String strLogContext = super.toString();

        if (queueName != null)
            strLogContext += ";QUEUE_NAME=" + queueName;
        // The test excludes only negative counts; 0 and above are printed.
        if (retryCount > -1)
            strLogContext += ";RETRY_COUNT=" + retryCount;

        return strLogContext;
    }

}
