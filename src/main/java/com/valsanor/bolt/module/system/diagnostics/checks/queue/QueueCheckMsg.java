/*
 * A queue message that adds one string field, holding a log context, to what QueueMessage carries.
 */
package com.valsanor.bolt.module.system.diagnostics.checks.queue;

import com.valsanor.common.queue.QueueMessage;

public class QueueCheckMsg extends QueueMessage
{
    private String logContext;

    public String getLogContext()
    {
        return logContext;
    }

    public void setLogContext(String logContext)
    {
        this.logContext = logContext;
    }
}
