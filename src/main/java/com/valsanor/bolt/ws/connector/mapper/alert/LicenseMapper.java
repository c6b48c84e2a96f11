/*
 * Builds a License from its JSON object. The nested profile and each reference go back through
 * WsMapperFactory, so their own mappers build them.
 */
package com.valsanor.bolt.ws.connector.mapper.alert;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.License;
import com.valsanor.bolt.model.ws.LicenseProfile;
import com.valsanor.bolt.model.ws.LicenseReference;
import com.valsanor.bolt.ws.connector.mapper.BaseModelMapper;
import com.valsanor.bolt.ws.connector.mapper.WsMapperFactory;

/**
 * Maps {@link License} model: "name", "url", "profileInfo" (the license profile) and the
 * "references" array.
 */
public class LicenseMapper extends BaseModelMapper<License> {

	/**
	 * Returns null when "name" is absent.
	 */
	@Override
	public License getModel(JsonNode jsonNode) {
		License license = null;

		String name = getNodeString(jsonNode, "name");
		if (name != null) {
			license = new License();
			license.setName(name);
			license.setUrl(getNodeString(jsonNode, "url"));

			JsonNode profileNode = jsonNode.get("profileInfo");
			if (profileNode != null) {
				// Whatever the factory returns is set as it is; a missing "profileInfo" leaves the
				// profile unset.
				license.setLicenseProfile(WsMapperFactory.getModel(profileNode.toString(), LicenseProfile.class));
			}

			JsonNode referencesNode = jsonNode.get("references");
			if (referencesNode != null) {
				for (JsonNode referenceNode : referencesNode) {
					LicenseReference reference = WsMapperFactory.getModel(referenceNode.toString(), LicenseReference.class);
					// Null results are skipped. The license's reference list must already exist,
					// since items are added to it directly.
					if (reference != null) {
						license.getReferences().add(reference);
					}
				}
			}
		}

		return license;
	}
}
