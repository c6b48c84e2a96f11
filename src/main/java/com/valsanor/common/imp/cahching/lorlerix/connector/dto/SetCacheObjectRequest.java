/*
 * Request message asking the cache service to store a value under a cache key, tagged with the
 * setCacheObject type. Besides the org token, user key and cache key, it carries the value as a
 * string and a time-to-live that may be null. Both can be replaced after construction through
 * their setters.
 */
package com.valsanor.common.imp.cahching.lorlerix.connector.dto;

public class SetCacheObjectRequest extends WssCacheMessageRequest {

    private static final String REQUEST_TYPE = "setCacheObject";
    private String cacheValue;
    private Integer timeToLive;

    public SetCacheObjectRequest(String orgToken, String userKey, String cacheKey, String cacheValue, Integer timeToLive) {
        super(REQUEST_TYPE, orgToken, userKey, cacheKey);
        this.cacheValue = cacheValue;
        this.timeToLive = timeToLive;
    }

    public String getCacheValue() {
        return cacheValue;
    }

    public void setCacheValue(String cacheValue) {
        this.cacheValue = cacheValue;
    }

    public Integer getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(Integer timeToLive) {
        this.timeToLive = timeToLive;
    }
}
