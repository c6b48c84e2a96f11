/*
 * Request message asking the cache service for the entry under one cache key, tagged with the
 * getCacheObject type.
 */
package com.valsanor.common.imp.cahching.lorlerix.connector.dto;

public class GetCacheObjectRequest extends WssCacheMessageRequest {

    private static final String REQUEST_TYPE = "getCacheObject";

    public GetCacheObjectRequest(String orgToken, String userKey, String cacheKey) {
        super(REQUEST_TYPE, orgToken, userKey, cacheKey);
    }
}
