/*
 * Copies a violation's issue id, status, type, created time and last-modified time, all as
 * strings, from a JSON node into a new PolicyViolation. The object is returned whichever fields
 * are present. A nested "license" node, when present, is turned into a License through
 * WsMapperFactory from its JSON text.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.License;
import com.valsanor.bolt.model.ws.policies.PolicyViolation;

/**
 * Maps {@link PolicyViolation} model.
 */
public class PolicyViolationMapper extends BaseModelMapper<PolicyViolation> {

	@Override
	public PolicyViolation getModel(JsonNode jsonNode) {
		PolicyViolation policyViolation = new PolicyViolation();

		String issueUuid = getNodeString(jsonNode, "issueUuid");
		policyViolation.setIssueUuid(issueUuid);

		String status = getNodeString(jsonNode, "status");
		policyViolation.setStatus(status);

		String violationType = getNodeString(jsonNode, "violationType");
		policyViolation.setViolationType(violationType);

		String created = getNodeString(jsonNode, "created");
		policyViolation.setCreated(created);

		String lastModified = getNodeString(jsonNode, "lastModified");
		policyViolation.setLastModified(lastModified);

		JsonNode licenseNode = jsonNode.get("license");
		// Without a license node, setLicense is not called.
		if (licenseNode != null) {
			License license = WsMapperFactory.getModel(licenseNode.toString(), License.class);
			policyViolation.setLicense(license);
		}

		return policyViolation;
	}

}
