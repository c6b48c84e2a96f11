/*
 * Request body for adding one attribute to an entity. The constructor fixes the request type and
 * passes the access token up through WsAccessTokenRequest. The four entity and attribute fields
 * have no setters, so they keep the values given at construction.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "addEntityAttribute". Adds a key/value attribute to an entity (domain, product, project or user) named by its token.
 */
public class AddEntityAttributesRequest extends WsAccessTokenRequest {

    private static final String ADD_ENTITY_ATTRIBUTE = "addEntityAttribute";

    /**
     * entityType and entityToken together pick the target entity. The type is passed through
     * exactly as given, with no check here.
     */
    private String entityType;
    private String entityToken;
    private String attributeKey;
    private String attributeValue;

    public AddEntityAttributesRequest(String accessToken, String entityType, String entityToken, String attributeKey, String attributeValue) {
        super(ADD_ENTITY_ATTRIBUTE, accessToken);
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
