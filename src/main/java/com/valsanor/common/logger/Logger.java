/*
 * Declares a logging API with debug, info, warn and error levels. Each level takes a plain
 * message, a message tagged with a LogContext, or a format with an argument array, and warn and
 * error can also attach a Throwable.
 */
package com.valsanor.common.logger;

public interface Logger {

    void debug(String message);
    void debug(LogContext logContext, String message);
    void debug(String format, Object[] args);

    void info(String message);
    void info(LogContext logContext, String message);
    void info(String format, Object[] args);

    void warn(String message);
    void warn(LogContext logContext, String message);
    void warn(String format, Object[] args);
    void warn(String message, Throwable throwable);
    void warn(LogContext logContext, String message, Throwable throwable);

    void error(String message);
    void error(LogContext logContext, String message);
    void error(String format, Object[] args);
    void error(String message, Throwable throwable);
    void error(LogContext logContext, String message, Throwable throwable);

}
