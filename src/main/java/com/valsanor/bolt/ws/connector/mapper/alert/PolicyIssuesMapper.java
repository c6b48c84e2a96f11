/*
 * Collects the policy issues of a response by mapping each array element as a PolicyIssue through
 * WsMapperFactory.
 */
package com.valsanor.bolt.ws.connector.mapper.alert;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.policies.PolicyIssue;
import com.valsanor.bolt.ws.connector.mapper.BaseModelMapper;
import com.valsanor.bolt.ws.connector.mapper.WsMapperFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the "policyIssues" array; null when it is absent.
 */
public class PolicyIssuesMapper extends BaseModelMapper<List<PolicyIssue>> {

	@Override
	public List<PolicyIssue> getModel(JsonNode jsonNode) {
		List<PolicyIssue> policyIssues = null;
		JsonNode issuesNode = jsonNode.get("policyIssues");
		if (issuesNode != null) {
			policyIssues = new ArrayList<>();
			for (JsonNode issueNode : issuesNode) {
				PolicyIssue policyIssue = WsMapperFactory.getModel(issueNode.toString(), PolicyIssue.class);
				// Issues that map to null, such as ones without a library, are skipped; an empty
				// array gives an empty list, while a missing field gives null.
				if (policyIssue != null) {
					policyIssues.add(policyIssue);
				}
			}
		}
		return policyIssues;
	}
}
