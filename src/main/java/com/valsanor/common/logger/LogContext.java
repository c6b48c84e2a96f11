/*
 * Tags log messages with a correlation id. The no-argument constructor turns a random UUID into a
 * 32-character hex string by removing its dashes. The copy constructor reuses another context's
 * id.
 */
package com.valsanor.common.logger;

import java.util.Date;
import java.util.UUID;

public class LogContext {

    private String logContext;
    private Date creationTime;

    public LogContext() {
        this.logContext = UUID.randomUUID().toString().replace("-", "");
    }

    public LogContext(LogContext logCtx) {
        logContext = logCtx.getLogContext();
    }

    @Override
    public String toString() {
        // Renders as CTX= followed by the id.
        return String.format("CTX=%s", this.logContext);
    }

    public String getLogContext() {
        return logContext;
    }

    public void setLogContext(String logContext) {
        this.logContext = logContext;
    }
}
