/*
 * Stores values of one type in Redis through the Jedis client. Each value is written as a JSON
 * string with an expiry and read back into the class given at construction. The client is a static
 * field, so one pooled connection is shared by every RedisCache instance, whatever its value type.
 * It is created by the first initializeJedis call that finds a non-blank host. Each data operation
 * calls initializeJedis first, then catches and logs any exception, so failures show up as null,
 * false or nothing rather than as thrown errors.
 */
package com.valsanor.common.imp.cahching.redis;

import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Connection;
import redis.clients.jedis.JedisPooled;

public class RedisCache<V> implements Cache<V> {

    private static final String REDIS_CACHE_HOST_KEY = "redis.cache.host";
    private static final String REDIS_CACHE_HOST_ENV_VAR_NAME = "WS_REDIS_HOST";

    private static final String REDIS_CACHE_PASSWORD_KEY = "redis.cache.password";
    private static final String REDIS_CACHE_PASSWORD_ENV_VAR_NAME = "WS_REDIS_PASSWORD";

    private static final String REDIS_CACHE_PORT_KEY = "redis.cache.port";
    private static final String REDIS_CACHE_PORT_ENV_VAR_NAME = "WS_REDIS_PORT";
    private static final int REDIS_CACHE_PORT_DEFAULT_VALUE = 6379;

    private static final String REDIS_CACHE_IS_SSL_KEY = "redis.cache.is.ssl";
    private static final String REDIS_CACHE_IS_SSL_ENV_VAR_NAME = "WS_REDIS_SSL_ENABLED";
    private static final boolean REDIS_CACHE_IS_SSL_DEFAULT_VALUE = false;

    /**
     * Shared by all instances: once it is set, later instances with different configuration or TTL
     * reuse it unchanged.
     */
    private static JedisPooled jedis;
    private int timeToLiveInSeconds;
    private JsonSerializer jsonSerializer;
    private Logger logger;
    private Class<V> type;
    private ConfigurationMgr config;
    private IocContainer ioc;

    public RedisCache(IocContainer ioc, Class<V> type, int timeToLiveInSeconds) {
        this.type = type;
        this.ioc = ioc;
        this.config = ioc.get(ConfigurationMgr.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(RedisCache.class);
        // Stored exactly as given; no default replaces zero here.
        this.timeToLiveInSeconds = timeToLiveInSeconds;
        this.initializeJedis();
    }

    @Override
    public void put(LogContext logContext, String key, V value) {
        this.put(logContext, key, value, timeToLiveInSeconds);
    }

    @Override
    public void put(LogContext logContext, String key, V value, Integer customTimeToLive) {
        try {
            this.initializeJedis();
            String cacheValStr = this.jsonSerializer.serialize(value);
            // SETEX writes the value and its expiry in one command; a null customTimeToLive uses
            // the instance TTL, e.g. 3600 seconds.
            jedis.setex(key, customTimeToLive == null ? timeToLiveInSeconds : customTimeToLive, cacheValStr);
        } catch (Exception ex) {
            this.logger.error(logContext, "Failed to setx Redis object. Key: " + key, ex);
        }
    }

    @Override
    public V get(LogContext logContext, String key) {
        try {
            this.initializeJedis();
            String cacheStrVal = jedis.get(key);
            // Deserialization runs even when the key was absent; the log then separates a missing
            // raw string ("found") from a failed conversion ("deserialized").
            V value = this.jsonSerializer.deserialize(cacheStrVal, this.type);
            this.logger.info(logContext, "Redis cache used for key: " + key + ", found: " + (cacheStrVal != null) +
                ", deserialized: " + (value != null));
            return value;
        } catch (Exception ex) {
            this.logger.error(logContext, "Failed to get Redis object. Key: " + key, ex);
        }

        return null;
    }

    @Override
    public V remove(LogContext logContext, String key) {
        try {
            this.initializeJedis();
            // Deleting an absent key is not an error, and the old value is never read, so the
            // method always returns null.
            jedis.del(key);
        } catch (Exception ex) {
            this.logger.error(logContext, "Failed to delete Redis object. Key: " + key, ex);
        }

        return null;

    }

    // Size is not tracked for Redis; a fixed marker value is returned
    @Override
    public int size(LogContext logContext) {
        return -2;
    }

    @Override
    public boolean isValid(LogContext logContext) {
        try {
            this.initializeJedis();
            // A probe key per log context, written with a 120-second expiry so probes clean
            // themselves up.
            String key = "cache-test-key_" + logContext.getLogContext();
            String value = "test12345";
            jedis.setex(key, 120, value);
            String retrievedValue = jedis.get(key);
            // equalsIgnoreCase returns false for a null argument, so an expired or missing probe
            // key leads to the error log and false.
            if (value.equalsIgnoreCase(retrievedValue)) {
                return true;
            }

            this.logger.error(logContext, "Failed to get Redis object. originalVal: " + value +
                    ", retrievedVal: " + retrievedValue);
            return false;
        } catch (Exception ex) {
            this.logger.error(logContext, "Failed to set/get Redis object.", ex);
            return false;
        }
    }

    @Override
    public CacheType getType() {
        return CacheType.REDIS;
    }

    private void initializeJedis() {
        if (jedis == null) {
            // Each setting is looked up by configuration key with an environment variable name
            // passed alongside; the port defaults to 6379, SSL defaults to false, and the host and
            // password default to null.
            String host = this.config.getString(REDIS_CACHE_HOST_KEY, null, REDIS_CACHE_HOST_ENV_VAR_NAME);
            String password = this.config.getString(REDIS_CACHE_PASSWORD_KEY, null, REDIS_CACHE_PASSWORD_ENV_VAR_NAME);
            int port = this.config.getInt(REDIS_CACHE_PORT_KEY, REDIS_CACHE_PORT_DEFAULT_VALUE, REDIS_CACHE_PORT_ENV_VAR_NAME);
            boolean isSSL = this.config.getBoolean(REDIS_CACHE_IS_SSL_KEY, REDIS_CACHE_IS_SSL_DEFAULT_VALUE, REDIS_CACHE_IS_SSL_ENV_VAR_NAME);

            // Only the host is checked; a blank host leaves the client null, so each later call
            // fails inside its try block, is logged, and retries this setup.
            if (StringUtils.isNotBlanks(host)) {
                // The timeout argument is the instance TTL times 1000, e.g. a 300-second TTL gives
                // 300000.
                jedis = new JedisPooled(new GenericObjectPoolConfig<Connection>(), host, port, this.timeToLiveInSeconds * 1000, password, isSSL);
            }
        }
    }
}
