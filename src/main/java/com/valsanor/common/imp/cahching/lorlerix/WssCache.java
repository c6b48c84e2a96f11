/*
 * Stores values of one type in a remote cache service through a WssCacheConnector. Each value is
 * written as a JSON string and read back into the class given at construction. The connector is
 * built lazily from three configuration settings, and each data operation calls
 * initializeConnector first, so a cache created before those settings exist can start working once
 * they appear. Every operation catches and logs its own exceptions, so callers get null, false or
 * nothing instead of an error.
 */
package com.valsanor.common.imp.cahching.lorlerix;

import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.imp.cahching.lorlerix.connector.WssCacheConnector;
import com.valsanor.common.imp.cahching.lorlerix.connector.dto.CacheOperationResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

public class WssCache<V> implements Cache<V> {

    private static final String WSS_CACHE_API_URL_KEY = "wss.cache.api.url";
    private static final String WSS_CACHE_ORG_TOKEN_KEY = "wss.cache.org.token";
    private static final String WSS_CACHE_USER_KEY = "wss.cache.user.key";

    /**
     * Stays null until all three settings are non-blank; while it is null, each data operation
     * fails inside its try block, logs the error and tries to build it again on the next call.
     */
    private WssCacheConnector cacheConnector;
    /**
     * Lifetime used whenever put is called without its own lifetime.
     */
    private int timeToLiveInSeconds;
    private Logger logger;
    private JsonSerializer jsonSerializer;
    private Class<V> type;
    private ConfigurationMgr config;
    private IocContainer ioc;

    public WssCache(IocContainer ioc, Class<V> type, int timeToLiveInSeconds) {
        this.type = type;
        this.ioc = ioc;
        this.config = ioc.get(ConfigurationMgr.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(WssCache.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        // A zero TTL becomes 24*60*60 = 86400 seconds; any other value, including a negative one,
        // is kept as given.
        if (timeToLiveInSeconds == 0) {
            this.timeToLiveInSeconds = 24*60*60; // Default of 24 hours in case no TTL is sent
        } else {
            this.timeToLiveInSeconds = timeToLiveInSeconds;
        }
        // Building the connector here is only a first attempt: missing settings leave it null
        // rather than failing construction.
        this.initializeConnector();
    }

    @Override
    public void put(LogContext logContext, String key, V value) {
        this.put(logContext, key, value, timeToLiveInSeconds);
    }

    @Override
    public void put(LogContext logContext, String key, V value, Integer customTimeToLive) {
        try {
            this.initializeConnector();
            String cacheValStr = this.jsonSerializer.serialize(value);
            // A null customTimeToLive falls back to the instance TTL, so with a TTL of 86400,
            // put(ctx, "k", v, null) stores for 86400 seconds and put(ctx, "k", v, 60) for 60.
            CacheOperationResponse response = this.cacheConnector.setCacheObject(logContext, key, cacheValStr,
                    customTimeToLive == null ? timeToLiveInSeconds : customTimeToLive);
            // A null response is not treated as a failure; only an explicit invalid flag is
            // reported, and only as a warning, with no retry.
            if (response != null && !response.isCacheValid()) {
                this.logger.warn(logContext, "Cache is invalid for key: " + key);
            }
        } catch (Exception ex) {
            this.logger.error("Failed to put object in Mend cache", ex);
        }
    }

    @Override
    public V get(LogContext logContext, String key) {
        try {
            this.initializeConnector();
            CacheOperationResponse response = this.cacheConnector.getCacheObject(logContext, key);
            if (response != null && !response.isCacheValid()) {
                this.logger.warn(logContext, "Cache is invalid for key: " + key);
            }

            // A missing response and a missing value both count as a miss and return before
            // deserialization is attempted.
            if (response == null || response.getCacheValue() == null) {
                this.logger.info(logContext, "Cache used for key: " + key + ", found: false");
                return null;
            }

            V value = this.jsonSerializer.deserialize(response.getCacheValue(), this.type);
            // "found" is already true here, so the log separates a stored value that failed to
            // deserialize from a real hit.
            this.logger.info(logContext , "Cache used for key: " + key + ", found: true" + ", deserialized:" + (value != null));
            return value;
        } catch (Exception ex) {
            this.logger.error(logContext, "Failed to get object from Mend cache", ex);
        }

        return null;
    }

    @Override
    public V remove(LogContext logContext, String key) {
        try {
            this.initializeConnector();
            CacheOperationResponse response = this.cacheConnector.deleteCacheObject(logContext, key);
            if (response != null && !response.isCacheValid()) {
                this.logger.warn(logContext, "Cache is invalid for key: " + key);
            }
        } catch (Exception ex) {
            this.logger.error("Failed to remove object from Mend cache", ex);
        }

        // Always returns null: the removed value is never fetched.
        return null;

    }

    // Size is not tracked for the remote cache; a fixed marker value is returned
    @Override
    public int size(LogContext logContext) {
        return -1;
    }

    @Override
    public boolean isValid(LogContext logContext) {
        try {
            this.initializeConnector();
            // The log-context suffix keeps probe keys from different contexts apart, and the
            // 120-second lifetime lets probe entries expire on their own.
            String key = "cache-test-key_" + logContext.getLogContext();
            String value = "test12345";
            CacheOperationResponse response = this.cacheConnector.setCacheObject(logContext, key, value, 120);
            if (response == null || !response.isCacheValid()) {
                this.logger.error(logContext, "Failed to set Mend cache object.");
                return false;
            }

            response = this.cacheConnector.getCacheObject(logContext, key);
            // The stored and retrieved probe values are compared ignoring case.
            if (response != null && !value.equalsIgnoreCase(response.getCacheValue())) {
                this.logger.error(logContext, "Failed to get Mend cache object. originalVal: " + value +
                        ", retrievedVal: " + response.getCacheValue());
                return false;
            }

            return true;
        } catch (Exception ex) {
            this.logger.error(logContext, "Failed to set/get Mend cache object.", ex);
            return false;
        }
    }

    @Override
    public CacheType getType() {
        return CacheType.WSS;
    }

    private void initializeConnector() {
        if (this.cacheConnector == null) {
            String wssUrl = this.config.getString(WSS_CACHE_API_URL_KEY);
            String orgToken = this.config.getString(WSS_CACHE_ORG_TOKEN_KEY);
            String userKey = this.config.getString(WSS_CACHE_USER_KEY);

            // All three settings must be non-blank before a connector is created.
            if (StringUtils.isNotBlanks(wssUrl, orgToken, userKey)) {
                this.cacheConnector = new WssCacheConnector(this.ioc, wssUrl, orgToken, userKey);
            }
        }
    }
}
