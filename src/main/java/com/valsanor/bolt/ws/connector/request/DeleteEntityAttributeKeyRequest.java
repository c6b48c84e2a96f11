/*
 * Request body naming an entity by type and token plus one attribute key. Unlike
 * DeleteEntityAttributeKeyValueRequest, it gives no value, so the target is the key as a whole
 * rather than one key/value pair.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "deleteEntityAttributeKey". Deletes every value of one attribute key of an entity.
 */
public class DeleteEntityAttributeKeyRequest extends WsAccessTokenRequest {

    private static final String DELETE_ENTITY_ATTRIBUTE_KEY = "deleteEntityAttributeKey";

    private String entityType;
    private String entityToken;
    private String attributeKey;

    public DeleteEntityAttributeKeyRequest(String accessToken, String entityType, String entityToken, String attributeKey) {
        super(DELETE_ENTITY_ATTRIBUTE_KEY, accessToken);
        this.entityType = entityType;
        this.entityToken = entityToken;
        this.attributeKey = attributeKey;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getEntityToken() {
        return entityToken;
    }

    public String getAttributeKey() {
        return attributeKey;
    }
}
