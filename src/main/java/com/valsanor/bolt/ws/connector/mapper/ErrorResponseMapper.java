/*
 * Recognises an error body by its errorCode and, only when StringUtils.isNotBlanks accepts that
 * code, wraps it with errorMessage in an ErrorResponse; otherwise returns null.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.ErrorResponse;
import com.valsanor.common.utils.StringUtils;

public class ErrorResponseMapper extends BaseModelMapper {

	@Override
	public ErrorResponse getModel(JsonNode jsonNode) {

		ErrorResponse errorResponse = null;

		// WS returns error as JSON object
		String errorCode = getNodeString(jsonNode, "errorCode");
		String errorMessage = getNodeString(jsonNode, "errorMessage");

		// If exists the error
		if (StringUtils.isNotBlanks(errorCode)) {
			errorResponse = new ErrorResponse();
			errorResponse.setErrorCode(errorCode);
			errorResponse.setErrorMessage(errorMessage);
		}

		return errorResponse;
	}
}
