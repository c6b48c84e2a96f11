/*
 * Request body naming one entity by type and token and one attribute by key and value. The
 * constructor sets the request type and access token, and the four fields are read-only
 * afterwards.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "deleteEntityAttributeKeyValue". Deletes one key/value attribute of an entity.
 */
public class DeleteEntityAttributeKeyValueRequest extends WsAccessTokenRequest {

    private static final String DELETE_ENTITY_ATTRIBUTE_KEY_VALUE = "deleteEntityAttributeKeyValue";

    private String entityType;
    private String entityToken;
    private String attributeKey;
    /**
     * Giving the value as well as the key narrows the target to that pair.
     * DeleteEntityAttributeKeyRequest, by contrast, names only the key.
     */
    private String attributeValue;

    public DeleteEntityAttributeKeyValueRequest(String accessToken, String entityType, String entityToken, String attributeKey, String attributeValue) {
        super(DELETE_ENTITY_ATTRIBUTE_KEY_VALUE, accessToken);
        this.entityType = entityType;
        this.entityToken = entityToken;
        this.attributeKey = attributeKey;
        this.attributeValue = attributeValue;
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

    public String getAttributeValue() {
        return attributeValue;
    }
}
