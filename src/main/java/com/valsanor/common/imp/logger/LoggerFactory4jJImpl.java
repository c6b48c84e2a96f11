/*
 * Hands out Logger4JImpl instances cached by name in a ConcurrentHashMap, so repeated requests for
 * one name, or for a class through its full name, return the same logger.
 */
package com.valsanor.common.imp.logger;

import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoggerFactory4jJImpl implements LoggerFactory {

    private Map<String, Logger> loggerCache = new ConcurrentHashMap<>();

    @Override
    public Logger getLogger(String name) {
        Logger childLogger = loggerCache.get(name);
        if (childLogger != null) {
            return childLogger;
        }

        childLogger = new Logger4JImpl(name);
        loggerCache.put(name, childLogger);

        return childLogger;
    }

    @Override
    public Logger getLogger(Class clazz) {
        return this.getLogger(clazz.getName());
    }
}
