/*
 * Request body that works the other way round from GetAttributesByEntityRequest: it names no
 * entity, only an entity type and the attribute key and value to match. The constructor sets the
 * request type and access token, and the fields are read-only afterwards.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "getEntitiesByAttribute". Lists the entities of a type that carry this key/value attribute.
 */
public class GetEntitiesByAttributeRequest extends WsAccessTokenRequest {

    private static final String GET_ENTITIES_BY_ATTRIBUTE = "getEntitiesByAttribute";

    private String entityType;
    private String attributeKey;
    private String attributeValue;

    public GetEntitiesByAttributeRequest(String accessToken, String entityType, String attributeKey, String attributeValue) {
        super(GET_ENTITIES_BY_ATTRIBUTE, accessToken);
        this.entityType = entityType;
        this.attributeKey = attributeKey;
        this.attributeValue = attributeValue;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getAttributeKey() {
        return attributeKey;
    }

    public String getAttributeValue() {
        return attributeValue;
    }
}
