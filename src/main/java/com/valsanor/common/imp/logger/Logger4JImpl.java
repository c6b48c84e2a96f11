/*
 * Adapts the project's Logger interface to an SLF4J logger of the same name. Every call goes
 * straight to the matching SLF4J level. The LogContext variants first prefix the message with the
 * context's string form through withContext. The Throwable variants hand the exception to SLF4J,
 * so its stack trace is logged too.
 */
package com.valsanor.common.imp.logger;

import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;

/**
 * Logger that writes through SLF4J (logback on the classpath). A message with a LogContext is
 * written as "&lt;context&gt; &lt;message&gt;"; format strings use SLF4J "{}" placeholders.
 */
public class Logger4JImpl implements Logger {

    private final org.slf4j.Logger logger;

    public Logger4JImpl(String name) {
        // SLF4J returns one shared logger per name, so several instances built with the same name
        // share level and appenders.
        this.logger = org.slf4j.LoggerFactory.getLogger(name);
    }

    public Logger4JImpl(Class clazz) {
        // Uses the fully qualified class name, so package-level logger settings apply to it.
        this(clazz.getName());
    }

    private static String withContext(LogContext logContext, String message) {
        // A null context logs the bare message; a context printing as "[req-1]" with message
        // "done" gives "[req-1] done".
        return logContext == null ? message : logContext + " " + message;
    }

    @Override
    public void debug(String message) {
        logger.debug(message);
    }

    @Override
    public void debug(LogContext logContext, String message) {
        logger.debug(withContext(logContext, message));
    }

    @Override
    public void debug(String format, Object[] args) {
        // The array goes to SLF4J as varargs: each "{}" takes the next element, and a trailing
        // Throwable without a placeholder of its own is logged as the exception.
        logger.debug(format, args);
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void info(LogContext logContext, String message) {
        logger.info(withContext(logContext, message));
    }

    @Override
    public void info(String format, Object[] args) {
        logger.info(format, args);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void warn(LogContext logContext, String message) {
        logger.warn(withContext(logContext, message));
    }

    @Override
    public void warn(String format, Object[] args) {
        logger.warn(format, args);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        logger.warn(message, throwable);
    }

    @Override
    public void warn(LogContext logContext, String message, Throwable throwable) {
        logger.warn(withContext(logContext, message), throwable);
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }

    @Override
    public void error(LogContext logContext, String message) {
        logger.error(withContext(logContext, message));
    }

    @Override
    public void error(String format, Object[] args) {
        logger.error(format, args);
    }

    @Override
    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    @Override
    public void error(LogContext logContext, String message, Throwable throwable) {
        logger.error(withContext(logContext, message), throwable);
    }
}
