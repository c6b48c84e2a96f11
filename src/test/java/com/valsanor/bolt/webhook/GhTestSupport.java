/*
 * Supplies the doubles the webhook tests build their objects with. TestIoc starts with a
 * LoggerFactory stub whose getLogger, by class or by name, returns one shared do-nothing Logger.
 * with() registers a bean for a type, and any type never registered is mocked on first get and
 * cached, so later lookups return the same mock. MapConfig keeps raw values in a map, parses them
 * on every read, and falls back to the caller's default for unset keys.
 */
package com.valsanor.bolt.webhook;

import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Test doubles shared by the unit tests: an IoC container that hands out the given beans,
 * a LoggerFactory whose loggers do nothing and a plain Mockito mock for anything else, and a
 * configuration backed by a map that answers every lookup with its default when the key is not
 * set.
 */
public final class GhTestSupport {

    private GhTestSupport() {
    }

    public static final class TestIoc extends IocContainer {
        /**
         * Keyed by exact class: a bean is found only under the class it was registered with, not
         * under its supertypes.
         */
        private final Map<Class<?>, Object> beans = new HashMap<>();

        public TestIoc() {
            LoggerFactory loggerFactory = mock(LoggerFactory.class);
            Logger logger = mock(Logger.class);
            when(loggerFactory.getLogger(any(Class.class))).thenReturn(logger);
            when(loggerFactory.getLogger(any(String.class))).thenReturn(logger);
            beans.put(LoggerFactory.class, loggerFactory);
        }

        /**
         * Replaces any bean already held for the type, the stub LoggerFactory included, and
         * returns this so calls chain.
         */
        public <T> TestIoc with(Class<T> type, T bean) {
            beans.put(type, bean);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(Class<T> clazz) {
            // computeIfAbsent stores the new mock, so a test can fetch it again and stub or verify
            // the same instance the code under test received.
            return (T) beans.computeIfAbsent(clazz, c -> mock(c));
        }

        @Override
        public <T> T get(String beanName) {
            // Lookup by name is not served: every name gives null.
            return null;
        }
    }

    public static final class MapConfig implements ConfigurationMgr {
        private final Map<String, Object> values = new HashMap<>();

        public MapConfig set(String key, Object value) {
            values.put(key, value);
            return this;
        }

        @Override
        public String getConfigHomePath() {
            // Points at the JVM temp directory, so nothing under test reads from a real
            // configuration home.
            return System.getProperty("java.io.tmpdir");
        }

        @Override
        public String getString(String configName, String value, String filePath) {
            // The file path is ignored; every overload reads the same map.
            return getString(configName, value);
        }

        @Override
        public String getString(String configName, String value) {
            // Stored values of any type are turned into text with String.valueOf, so set(key,
            // false) reads back as "false".
            return values.containsKey(configName) ? String.valueOf(values.get(configName)) : value;
        }

        @Override
        public String getString(String configName) {
            return getString(configName, null);
        }

        @Override
        public int getInt(String configName, Integer value, String filePath) {
            return getInt(configName, value);
        }

        @Override
        public int getInt(String configName, Integer value) {
            // An unset key with a null default gives 0 instead of unboxing null; a stored value
            // that is not an integer makes parseInt throw NumberFormatException.
            return values.containsKey(configName) ? Integer.parseInt(String.valueOf(values.get(configName))) : (value == null ? 0 : value);
        }

        @Override
        public int getInt(String configName) {
            return getInt(configName, 0);
        }

        @Override
        public Float getFloat(String configName, Float value, String filePath) {
            return getFloat(configName, value);
        }

        @Override
        public Float getFloat(String configName, Float value) {
            return values.containsKey(configName) ? Float.parseFloat(String.valueOf(values.get(configName))) : value;
        }

        @Override
        public Float getFloat(String configName) {
            return getFloat(configName, null);
        }

        @Override
        public boolean getBoolean(String configName, boolean value, String filePath) {
            return getBoolean(configName, value);
        }

        @Override
        public boolean getBoolean(String configName, boolean value) {
            return values.containsKey(configName) ? Boolean.parseBoolean(String.valueOf(values.get(configName))) : value;
        }

        @Override
        public boolean getBoolean(String configName) {
            return getBoolean(configName, false);
        }

        @Override
        public List<String> parseList(String configName, String delimiter, List<String> defaultValue) {
            // split treats the delimiter as a regular expression, so a delimiter such as "|" or
            // "." must be escaped by the caller; "push,issues" with "," gives [push, issues].
            return values.containsKey(configName) ? List.of(String.valueOf(values.get(configName)).split(delimiter)) : defaultValue;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> List<T> getList(String configName, Class<T> type) {
            // An unset key gives null, and the cast checks only that the value is a List, not the
            // type of its elements.
            return (List<T>) values.get(configName);
        }

        @Override
        public void setProperty(String configName, Object value) {
            values.put(configName, value);
        }

        @Override
        public void setProperty(String fileName, String configName, Object value) {
            // The file name is dropped, so properties set for different files share one key space.
            values.put(configName, value);
        }
    }
}
