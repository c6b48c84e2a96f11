/*
 * Reads one boolean flag from a JSON node into an IsSuggestedFixReadyResponse through the base
 * mapper's getNodeBool helper, so the response only ever carries that one value.
 */
package com.valsanor.bolt.ws.connector.mapper.suggestedFix;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.ws.connector.mapper.BaseModelMapper;
import com.valsanor.bolt.ws.connector.response.IsSuggestedFixReadyResponse;

/**
 * Maps {@link IsSuggestedFixReadyResponse}: "suggestedFixReady" (boolean; absent reads as false).
 * Always returns a response.
 */
public class IsSuggestedFixReadyMapper extends BaseModelMapper<IsSuggestedFixReadyResponse> {

	@Override
	public IsSuggestedFixReadyResponse getModel(JsonNode jsonNode) {
		return new IsSuggestedFixReadyResponse(getNodeBool(jsonNode, "suggestedFixReady"));
	}
}
