/*
 * Builds an RmdVersionVulnerabilities from a JSON node: the version string is copied first, then
 * each element of the vulnerabilities array becomes an RmdVulnerability that holds only its name
 * and is appended to the model's list in array order.
 */
package com.valsanor.bolt.ws.connector.mapper.suggestedFix;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.suggestedFix.RmdVersionVulnerabilities;
import com.valsanor.bolt.model.ws.suggestedFix.RmdVulnerability;
import com.valsanor.bolt.ws.connector.mapper.BaseModelMapper;

/**
 * Maps {@link RmdVersionVulnerabilities}: "version" and the "vulnerabilities" array (each
 * {"name"}). Always returns one.
 */
public class RmdVersionVulnerabilitiesMapper extends BaseModelMapper<RmdVersionVulnerabilities> {

	@Override
	public RmdVersionVulnerabilities getModel(JsonNode jsonNode) {
		RmdVersionVulnerabilities versionVulnerabilities = new RmdVersionVulnerabilities();
		versionVulnerabilities.setVersion(getNodeString(jsonNode, "version"));
		// When the vulnerabilities property is missing, nothing is added and the list stays as the
		// model created it.
		JsonNode vulnerabilitiesNode = jsonNode.get("vulnerabilities");
		if (vulnerabilitiesNode != null) {
			// Iterating a JsonNode walks an array's elements; an object node would instead yield
			// its field values, and each of those would be read as a vulnerability.
			for (JsonNode vulnerabilityNode : vulnerabilitiesNode) {
				RmdVulnerability vulnerability = new RmdVulnerability();
				vulnerability.setName(getNodeString(vulnerabilityNode, "name"));
				versionVulnerabilities.getVulnerabilities().add(vulnerability);
			}
		}
		return versionVulnerabilities;
	}
}
