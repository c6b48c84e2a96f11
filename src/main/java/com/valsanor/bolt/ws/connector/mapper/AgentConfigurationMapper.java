/*
 * Maps an agent configuration response into an AgentConfiguration. It returns null when the body
 * has an errorCode. Otherwise it copies the version and every field of the "configuration" object,
 * as text, into the model's configuration map.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.AgentConfiguration;

public class AgentConfigurationMapper extends BaseModelMapper{

    @Override
    public Object getModel(JsonNode jsonNode) {

        // Check if error response
        Integer errorCode = getNodeInt(jsonNode, "errorCode");
        // Any present errorCode, even 0, marks the body as an error, because getNodeInt returns
        // null only when the field is absent.
        if (errorCode != null) {
            return null;
        }

        AgentConfiguration model = new AgentConfiguration();

        Integer version = getNodeInt(jsonNode, "version");
        model.setVersion(version);

		JsonNode configurationsParamsNode = jsonNode.get("configuration");
		
		if (configurationsParamsNode != null) configurationsParamsNode.fieldNames().forEachRemaining(item -> {			
			String fieldValue = getNodeString(configurationsParamsNode ,item);
			model.getConfiguration().put(item, fieldValue);
		});

        return model;
    }
}
