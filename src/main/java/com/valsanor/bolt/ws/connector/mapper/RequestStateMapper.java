/*
 * Maps a JSON node to a RequestState holding the "requestState" value and a timestamp string, or
 * to null when the state is missing.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.RequestState;

/**
 * Maps {@link RequestState} model.
 */
public class RequestStateMapper extends BaseModelMapper {

	@Override
	public RequestState getModel(JsonNode jsonNode) {

		RequestState requestState = null;

		String state = getNodeString(jsonNode, "requestState");
		// The timestamp is read only once a state exists.
		if (state != null) {
			requestState = new RequestState();
			requestState.setState(state);

			String timestamp = getNodeString(jsonNode, "timestamp");
			requestState.setTimestamp(timestamp);
		}

		return requestState;
	}

}
