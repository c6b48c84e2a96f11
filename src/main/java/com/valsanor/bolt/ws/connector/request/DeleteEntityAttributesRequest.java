/*
 * Request body naming only an entity, by type and token, with no attribute key or value, so
 * nothing narrows the delete below the entity. The constructor sets the request type and access
 * token.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "deleteEntityAttributes". Deletes every attribute of an entity.
 */
public class DeleteEntityAttributesRequest extends WsAccessTokenRequest {

    private static final String DELETE_ENTITY_ATTRIBUTES = "deleteEntityAttributes";

    private String entityType;
    private String entityToken;

    public DeleteEntityAttributesRequest(String accessToken, String entityType, String entityToken) {
        super(DELETE_ENTITY_ATTRIBUTES, accessToken);
        this.entityType = entityType;
        this.entityToken = entityToken;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getEntityToken() {
        return entityToken;
    }
}
