/*
 * Copies the risk and usage fields of a license profile JSON object, the nested profileInfo that
 * LicenseMapper passes on, onto a new LicenseProfile.
 */
package com.valsanor.bolt.ws.connector.mapper.alert;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.LicenseProfile;
import com.valsanor.bolt.ws.connector.mapper.BaseModelMapper;

/**
 * Maps {@link LicenseProfile} model: "copyrightRiskScore", "patentRiskScore", "linking",
 * "royaltyFree", "copyleft". Always returns a profile.
 */
public class LicenseProfileMapper extends BaseModelMapper<LicenseProfile> {

	@Override
	public LicenseProfile getModel(JsonNode jsonNode) {
		LicenseProfile profile = new LicenseProfile();
		profile.setCopyrightRiskScore(getNodeString(jsonNode, "copyrightRiskScore"));
		profile.setPatentRiskScore(getNodeString(jsonNode, "patentRiskScore"));
		profile.setLinking(getNodeString(jsonNode, "linking"));
		profile.setRoyaltyFree(getNodeString(jsonNode, "royaltyFree"));
		// Only copyleft is read as a boolean; the other four fields, the risk scores included,
		// stay strings as sent.
		profile.setCopyleft(getNodeBool(jsonNode, "copyleft"));
		return profile;
	}
}
