/*
 * Supplies Logger instances keyed either by a class or by a name string.
 */
package com.valsanor.common.logger;

public interface LoggerFactory {

    Logger getLogger(Class loggedClass);
    Logger getLogger(String loggedClass);
}
