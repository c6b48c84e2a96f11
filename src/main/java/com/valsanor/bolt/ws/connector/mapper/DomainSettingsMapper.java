/*
 * Reads the "domainSettings" element of a response into a DomainSettings, taking only its first
 * child. Each flag is read as text and set true only when that text is exactly "true", so false,
 * absent, null or any other value gives false. statusUpdatePeriod is kept as raw text. The result
 * is null when "domainSettings" is absent or has no children.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.DomainSettings;

import java.util.Iterator;

public class DomainSettingsMapper extends BaseModelMapper<DomainSettings> {

	@Override
	public DomainSettings getModel(JsonNode jsonNode) {
		
		DomainSettings domainSettings = null;
		JsonNode domainsSettingsNode = jsonNode.get("domainSettings");
		if(domainsSettingsNode != null) {
			// Only the first entry is mapped
			Iterator<JsonNode> iterator = domainsSettingsNode.iterator();
			if (iterator.hasNext()) {
				JsonNode domainSettingsNode = iterator.next();
				domainSettings = new DomainSettings();
				
				String partialData = getNodeString(domainSettingsNode, "partialData");
				// A JSON boolean true and the string "true" both produce "true" from asText, so
				// either form enables the flag, while "TRUE" or 1 does not.
				domainSettings.setPartialData("true".equals(partialData));
				
				String updateHash = getNodeString(domainSettingsNode, "updateHash");
				domainSettings.setUpdateHash("true".equals(updateHash));
				
				String checkPoliciesHash = getNodeString(domainSettingsNode, "checkPoliciesHash");
				domainSettings.setCheckPoliciesHash("true".equals(checkPoliciesHash));
				
				String qualityEnabled = getNodeString(domainSettingsNode, "qualityEnabled");
				domainSettings.setQualityEnabled("true".equals(qualityEnabled));
				
				String gittaEnabled = getNodeString(domainSettingsNode, "gittaEnabled");
				domainSettings.setGittaEnabled("true".equals(gittaEnabled));
				
				String viaEnabled = getNodeString(domainSettingsNode, "viaEnabled");
				domainSettings.setViaEnabled("true".equals(viaEnabled));

				String vulApiEnabled = getNodeString(domainSettingsNode, "vulApiEnabled");
				domainSettings.setVulApiEnabled("true".equals(vulApiEnabled));

				String ws4DevEnabled = getNodeString(domainSettingsNode, "ws4DevEnabled");
				domainSettings.setWs4DevEnabled("true".equals(ws4DevEnabled));

				String cacheGittaResults = getNodeString(domainSettingsNode, "cacheGittaResults");
				domainSettings.setCacheGittaResults("true".equals(cacheGittaResults));
				
				String userKeyEnabled = getNodeString(domainSettingsNode, "userKeyEnabled");
				domainSettings.setUserKeyEnabled("true".equals(userKeyEnabled));
				
				String activeDomain = getNodeString(domainSettingsNode, "activeDomain");
				domainSettings.setActiveDomain("true".equals(activeDomain));
				
				String persistUnidentifiedSourceFiles = getNodeString(domainSettingsNode, "persistUnidentifiedSourceFiles");
				domainSettings.setPersistUnidentifiedSourceFiles("true".equals(persistUnidentifiedSourceFiles));

				String overrideOriginalLibraryMatchEnabled = getNodeString(domainSettingsNode, "overrideOriginalLibraryMatchEnabled");
				domainSettings.setOverrideOriginalLibraryMatchEnabled("true".equals(overrideOriginalLibraryMatchEnabled));
				
				// Unlike the flags this stays a string: it is null when absent, and the text
				// "null" when the JSON value is null.
				String statusUpdatePeriod = getNodeString(domainSettingsNode, "statusUpdatePeriod");
				domainSettings.setStatusUpdatePeriod(statusUpdatePeriod);
			}
		}
		
		return domainSettings;

	}
}
