/*
 * Builds a PolicyFilter from a JSON node, returning null unless the node has a non-blank "type".
 * Once the filter exists, the plain string fields, an integer, a boolean and two scores are
 * copied. Three nested parts are then read: a license list, a list of shield values and issue
 * settings. Each nested part is set only when its key is present, so an absent key leaves the
 * filter's own default in place. An array that is present but empty sets an empty collection.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.policies.PolicyFilter;
import com.valsanor.bolt.model.ws.policies.PolicyIssueSettings;
import com.valsanor.bolt.model.ws.policies.PolicyLicense;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Maps {@link PolicyFilter} model.
 */
public class PolicyFilterMapper extends BaseModelMapper<PolicyFilter> {

	@Override
	public PolicyFilter getModel(JsonNode jsonNode) {
		PolicyFilter policyFilter = null;

		String type = getNodeString(jsonNode, "type");
		// isNotBlank rejects null, empty and whitespace-only values, so a type of " " also makes
		// the method return null.
		if (StringUtils.isNotBlank(type)) {
			policyFilter = new PolicyFilter();
			policyFilter.setType(type);

			String bugScore = getNodeString(jsonNode, "bugScore");
			policyFilter.setBugScore(bugScore);

			String groupIdRegex = getNodeString(jsonNode, "groupIdRegex");
			policyFilter.setGroupIdRegex(groupIdRegex);

			String artifactIdRegex = getNodeString(jsonNode, "artifactIdRegex");
			policyFilter.setArtifactIdRegex(artifactIdRegex);

			String versionRegex = getNodeString(jsonNode, "versionRegex");
			policyFilter.setVersionRegex(versionRegex);

			String libraryNameRegex = getNodeString(jsonNode, "libraryNameRegex");
			policyFilter.setLibraryNameRegex(libraryNameRegex);

			String primaryAttributeValue = getNodeString(jsonNode, "primaryAttributeValue");
			policyFilter.setPrimaryAttributeValue(primaryAttributeValue);

			String productToken = getNodeString(jsonNode, "productToken");
			policyFilter.setProductToken(productToken);

			String versionActivityScore = getNodeString(jsonNode, "versionActivityScore");
			policyFilter.setVersionActivityScore(versionActivityScore);

			String vulnerabilitySeverity = getNodeString(jsonNode, "vulnerabilitySeverity");
			policyFilter.setVulnerabilitySeverity(vulnerabilitySeverity);

			String libraryRequestHistory = getNodeString(jsonNode, "libraryRequestHistory");
			policyFilter.setLibraryRequestHistory(libraryRequestHistory);

			Integer monthsBack = getNodeInt(jsonNode, "monthsBack");
			policyFilter.setMonthsBack(monthsBack);

			Boolean effectiveVulnerabilitiesOnly = getNodeBool(jsonNode, "effectiveVulnerabilitiesOnly");
			policyFilter.setEffectiveVulnerabilitiesOnly(effectiveVulnerabilitiesOnly);

			// Scores are read as doubles and narrowed with floatValue, and the setter is skipped
			// when the value is null. For example, 7.5 stays exactly 7.5f, while 7.3 becomes the
			// nearest float.
			Double scoreFrom = getNodeDouble(jsonNode, "scoreFrom");
			if (scoreFrom != null) {
				policyFilter.setScoreFrom(scoreFrom.floatValue());
			}
			Double scoreTo = getNodeDouble(jsonNode, "scoreTo");
			if (scoreTo != null) {
				policyFilter.setScoreTo(scoreTo.floatValue());
			}

			// Licenses without a name are skipped
			JsonNode licensesNode = jsonNode.get("licenses");
			if (licensesNode != null) {
				Collection<PolicyLicense> policyLicenses = new ArrayList<>();
				for (JsonNode licenseNode : licensesNode) {
					// The id is not checked, so a license with a name but no id is still added
					// with whatever getNodeString returned for the id.
					String id = getNodeString(licenseNode, "id");
					String name = getNodeString(licenseNode, "name");

					if (StringUtils.isNotBlank(name)) {
						PolicyLicense policyLicense = new PolicyLicense();
						policyLicense.setId(id);
						policyLicense.setName(name);
						policyLicenses.add(policyLicense);
					}
				}
				policyFilter.setLicenses(policyLicenses);
			}

			JsonNode shieldValuesNode = jsonNode.get("shieldValues");
			if (shieldValuesNode != null) {
				Collection<String> shieldValues = new ArrayList<>();
				// Each element's asText value is taken, so numbers or booleans in the array are
				// stored as their text.
				for (JsonNode libraryNode : shieldValuesNode) {
					shieldValues.add(libraryNode.asText());
				}
				policyFilter.setShieldValues(shieldValues);
			}

			JsonNode issueSettingsNode = jsonNode.get("issueSettings");
			if (issueSettingsNode != null) {
				String issueTrackerType = getNodeString(issueSettingsNode, "issueTrackerType");
				// Issue settings are created only when issueTrackerType is non-null; an
				// issueSettings node without it leaves the filter's issue settings unset.
				if (issueTrackerType != null) {
					PolicyIssueSettings policyIssueSettings = new PolicyIssueSettings();
					policyIssueSettings.setIssueTrackerType(issueTrackerType);
					policyFilter.setIssueSettings(policyIssueSettings);
				}
			}
		}

		return policyFilter;
	}

}
