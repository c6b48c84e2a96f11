/*
 * Builds a ScmScannerStateCount from a JSON node, copying the requested scan state and the request
 * count, both read as strings.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.ScmScannerStateCount;

/**
 * Maps {@link ScmScannerStateCount} model.
 */
public class ScmScannerStateCountMapper extends BaseModelMapper {

	@Override
	public ScmScannerStateCount getModel(JsonNode jsonNode) {

		ScmScannerStateCount scannerStateCount = new ScmScannerStateCount();

		String requestedScanState = getNodeString(jsonNode, "requestedScanState");
		scannerStateCount.setRequestedScanState(requestedScanState);

		// The count is read with getNodeString rather than getNodeInt, so it is stored as text.
		String requestsCount = getNodeString(jsonNode, "requestsCount");
		scannerStateCount.setRequestsCount(requestsCount);

		return scannerStateCount;
	}

}
