/*
 * Turns any JSON node into a new, empty ThreatAssessment; the node's content is never read, so
 * every input, even an empty object, gives the same result.
 */
package com.valsanor.bolt.ws.connector.mapper.alert;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.ThreatAssessment;
import com.valsanor.bolt.ws.connector.mapper.BaseModelMapper;

/**
 * Maps {@link ThreatAssessment} model, which carries no fields. Always returns one.
 */
public class ThreatAssessmentMapper extends BaseModelMapper<ThreatAssessment> {

	@Override
	public ThreatAssessment getModel(JsonNode jsonNode) {
		return new ThreatAssessment();
	}
}
