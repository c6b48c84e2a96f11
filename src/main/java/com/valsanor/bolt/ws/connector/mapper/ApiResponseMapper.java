/*
 * Copies the message and requestToken text fields into a new ApiResponse; each is null when
 * absent, and the object is still returned when both are.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.ApiResponse;

public class ApiResponseMapper extends BaseModelMapper {

	@Override
	public ApiResponse getModel(JsonNode jsonNode) {

		ApiResponse apiResponse = new ApiResponse();

		String message = getNodeString(jsonNode, "message");
		apiResponse.setMessage(message);

		String requestToken = getNodeString(jsonNode, "requestToken");
		apiResponse.setRequestToken(requestToken);

		return apiResponse;
	}
}
