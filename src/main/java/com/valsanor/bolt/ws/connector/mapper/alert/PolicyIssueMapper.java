/*
 * Builds a PolicyIssue from its JSON object. The library, the policy and each violation go back
 * through WsMapperFactory as text and are set or added as their mappers return them.
 */
package com.valsanor.bolt.ws.connector.mapper.alert;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.policies.Policy;
import com.valsanor.bolt.model.ws.policies.PolicyIssue;
import com.valsanor.bolt.model.ws.policies.PolicyViolation;
import com.valsanor.bolt.ws.connector.mapper.BaseModelMapper;
import com.valsanor.bolt.ws.connector.mapper.WsMapperFactory;

/**
 * Maps {@link PolicyIssue} model: "library", "policy" and the "policyViolations" array.
 */
public class PolicyIssueMapper extends BaseModelMapper<PolicyIssue> {

	/**
	 * Returns null when the issue has no library.
	 */
	@Override
	public PolicyIssue getModel(JsonNode jsonNode) {
		PolicyIssue policyIssue = null;

		JsonNode libraryNode = jsonNode.get("library");
		if (libraryNode != null) {
			policyIssue = new PolicyIssue();
			// The library is set even when its mapper returns null; only a missing "library" field
			// drops the issue.
			policyIssue.setLibrary(WsMapperFactory.getModel(libraryNode.toString(), Library.class));

			JsonNode policyNode = jsonNode.get("policy");
			if (policyNode != null) {
				policyIssue.setPolicy(WsMapperFactory.getModel(policyNode.toString(), Policy.class));
			}

			JsonNode violationsNode = jsonNode.get("policyViolations");
			if (violationsNode != null) {
				for (JsonNode violationNode : violationsNode) {
					PolicyViolation violation = WsMapperFactory.getModel(violationNode.toString(), PolicyViolation.class);
					// Null violations are skipped. The list comes from the issue's getter and must
					// already exist.
					if (violation != null) {
						policyIssue.getPolicyViolations().add(violation);
					}
				}
			}
		}

		return policyIssue;
	}
}
