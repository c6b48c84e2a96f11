/*
 * Copies entityName, entityId, attributeKey and attributeValue as text into a new EntityAttribute,
 * and stores the response's "message" field as its extra data. A new object is always returned,
 * with null for any absent field.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.EntityAttribute;

public class EntityAttributeMapper extends BaseModelMapper {

	@Override
	public EntityAttribute getModel(JsonNode jsonNode) {
		
		EntityAttribute entityAttribute = null;

		entityAttribute = new EntityAttribute();
		
		String entityName = getNodeString(jsonNode, "entityName");
		entityAttribute.setEntityName(entityName);
		
		String entityId = getNodeString(jsonNode, "entityId");
		entityAttribute.setEntityId(entityId);

		String attributeKey = getNodeString(jsonNode, "attributeKey");
		entityAttribute.setAttributeKey(attributeKey);
		
		String attributeValue = getNodeString(jsonNode, "attributeValue");
		entityAttribute.setAttributeValue(attributeValue);
		
		String message = getNodeString(jsonNode, "message");
		entityAttribute.setExtraData(message);

		return entityAttribute;
	}
}
