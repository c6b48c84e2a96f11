/*
 * Request body for listing one entity's attributes. The constructor sets the request type and
 * access token and stores the entity type and token that name the entity, both read-only
 * afterwards.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "getAttributesByEntity". Lists every attribute of an entity.
 */
public class GetAttributesByEntityRequest extends WsAccessTokenRequest {

    private static final String GET_ATTRIBUTES_BY_ENTITY = "getAttributesByEntity";

    private String entityType;
    private String entityToken;

    public GetAttributesByEntityRequest(String accessToken, String entityType, String entityToken) {
        super(GET_ATTRIBUTES_BY_ENTITY, accessToken);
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
