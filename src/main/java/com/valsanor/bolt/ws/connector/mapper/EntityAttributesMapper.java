/*
 * Builds an EntityAttributes model from a JSON response by mapping each element of the
 * entitiesAttributes array on its own and copying the top-level message. The result is never null:
 * without that array it is empty but still carries the message.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributes;

public class EntityAttributesMapper extends BaseModelMapper {

	@Override
	public EntityAttributes getModel(JsonNode jsonNode) {
		EntityAttributes entityAttributes = null;

		// Each entitiesAttributes element is mapped through the factory, and elements it returns
		// null for are skipped.
		JsonNode attributesNode = jsonNode.get("entitiesAttributes");
		if (attributesNode != null) {

			entityAttributes = new EntityAttributes();

			for (JsonNode att : attributesNode) {
				// Each element is written back to JSON text because the factory takes a string.
				EntityAttribute attribute = WsMapperFactory.getModel(att.toString(), EntityAttribute.class);
				if (attribute != null) {
				 entityAttributes.getAttributes().add(attribute);
				}
			}
		}
		
		String message = getNodeString(jsonNode, "message");
		if (entityAttributes == null) {
			entityAttributes = new EntityAttributes();
		}
		entityAttributes.setMessage(message);
		
		return entityAttributes;
	}
}
