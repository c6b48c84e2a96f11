/*
 * Request message asking the cache service to delete the entry under one cache key, tagged with
 * the deleteCacheObject type.
 */
package com.valsanor.common.imp.cahching.lorlerix.connector.dto;

public class DeleteCacheObjectRequest extends WssCacheMessageRequest {

    private static final String REQUEST_TYPE = "deleteCacheObject";

    public DeleteCacheObjectRequest(String orgToken, String userKey, String cacheKey) {
        super(REQUEST_TYPE, orgToken, userKey, cacheKey);
    }
}
