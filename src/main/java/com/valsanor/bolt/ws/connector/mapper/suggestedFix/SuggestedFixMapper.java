/*
 * Builds a SuggestedFix from one JSON fix entry, keyed on its directKeyId. The three
 * version-vulnerability blocks are each written back to JSON text and handed to WsMapperFactory to
 * be parsed as RmdVersionVulnerabilities, so their layout is governed by that mapping. A block
 * that is absent leaves the matching field null on the fix.
 */
package com.valsanor.bolt.ws.connector.mapper.suggestedFix;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.suggestedFix.RmdVersionVulnerabilities;
import com.valsanor.bolt.model.ws.suggestedFix.SuggestedFix;
import com.valsanor.bolt.ws.connector.mapper.BaseModelMapper;
import com.valsanor.bolt.ws.connector.mapper.WsMapperFactory;

/**
 * Maps {@link SuggestedFix}: "directKeyId", "failed", "currentVersionVulnerabilities",
 * "suggestedVersionVulnerabilities", "latestVersionVulnerabilities".
 */
public class SuggestedFixMapper extends BaseModelMapper<SuggestedFix> {

	/**
	 * Returns null when "directKeyId" is absent.
	 */
	@Override
	public SuggestedFix getModel(JsonNode jsonNode) {
		SuggestedFix suggestedFix = null;

		// directKeyId is read first because no other property is read without it. An entry that
		// lacks it produces no object at all, not a partly filled one.
		Integer directKeyId = getNodeInt(jsonNode, "directKeyId");
		if (directKeyId != null) {
			suggestedFix = new SuggestedFix();
			suggestedFix.setDirectKeyId(directKeyId);
			suggestedFix.setFailed(getNodeBool(jsonNode, "failed"));
			suggestedFix.setCurrentRmdVersionVulnerabilities(getVersionVulnerabilities(jsonNode, "currentVersionVulnerabilities"));
			suggestedFix.setSuggestedRmdVersionVulnerabilities(getVersionVulnerabilities(jsonNode, "suggestedVersionVulnerabilities"));
			suggestedFix.setLatestRmdVersionVulnerabilities(getVersionVulnerabilities(jsonNode, "latestVersionVulnerabilities"));
		}

		return suggestedFix;
	}

	/**
	 * An absent property yields null rather than an empty model. A present node goes through
	 * toString so that the factory's string-based entry point can parse it.
	 */
	private RmdVersionVulnerabilities getVersionVulnerabilities(JsonNode jsonNode, String property) {
		JsonNode node = jsonNode.get(property);
		return node == null ? null : WsMapperFactory.getModel(node.toString(), RmdVersionVulnerabilities.class);
	}
}
