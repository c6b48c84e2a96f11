/*
 * Wraps the "url" of one license reference JSON object in a new LicenseReference; an object
 * without "url" still gives a reference.
 */
package com.valsanor.bolt.ws.connector.mapper.alert;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.LicenseReference;
import com.valsanor.bolt.ws.connector.mapper.BaseModelMapper;

/**
 * Maps {@link LicenseReference} model: "url". Always returns a reference.
 */
public class LicenseReferenceMapper extends BaseModelMapper<LicenseReference> {

	@Override
	public LicenseReference getModel(JsonNode jsonNode) {
		LicenseReference reference = new LicenseReference();
		reference.setUrl(getNodeString(jsonNode, "url"));
		return reference;
	}
}
