/*
 * Adds to the shared error fields a validity flag, which is false until the answer sets it, and
 * the value read by a get, which is null when absent.
 */
package com.valsanor.common.imp.cahching.lorlerix.connector.dto;

/**
 * Answer of a cache operation: whether the remote cache is usable, and the stored value for a get.
 */
public class CacheOperationResponse extends ApiResponse {

    private boolean cacheValid;
    private String cacheValue;

    public boolean isCacheValid() {
        return cacheValid;
    }

    public String getCacheValue() {
        return cacheValue;
    }
}
