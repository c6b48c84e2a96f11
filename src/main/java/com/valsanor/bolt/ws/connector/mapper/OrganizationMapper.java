/*
 * Turns a JSON node into an Organization, or returns null when the node has no orgToken. The token
 * decides whether an object is created at all. The id and the name each have a fallback key, and
 * the remaining strings are copied as read.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.Organization;

/**
 * Maps {@link Organization} model.
 */
public class OrganizationMapper extends BaseModelMapper {

	@Override
	public Organization getModel(JsonNode jsonNode) {
		Organization org = null;
		String orgToken = getNodeString(jsonNode, "orgToken");
		// Without an orgToken nothing else is read and the method returns null.
		if (orgToken != null) {
			org = new Organization();
			org.setToken(orgToken);

			String orgId = getNodeString(jsonNode, "id");
			// "id" wins over "domainId"; when both are null, setId is not called and the id keeps
			// its default.
			if (orgId == null) {
				orgId = getNodeString(jsonNode, "domainId");
			}
			if (orgId != null) {
				org.setId(orgId);
			}

			String orgName = getNodeString(jsonNode, "domainName");
			// The order is reversed here: "domainName" is tried before "name", and setName is
			// skipped when both are null.
			if (orgName == null) {
				orgName = getNodeString(jsonNode, "name");
			}
			if (orgName != null) {
				org.setName(orgName);
			}

			String creationTime = getNodeString(jsonNode, "creationTime");
			org.setCreationTime(creationTime);

			String licenseKey = getNodeString(jsonNode, "licenseKey");
			org.setLicenseKey(licenseKey);

			String message = getNodeString(jsonNode, "message");
			org.setExtraData(message);

			String requestToken = getNodeString(jsonNode, "requestToken");
			org.setRequestToken(requestToken);
		}

		return org;
	}

}
