/*
 * Updates an organization's general settings from a map of string settings. The constructor passes
 * the fixed type name and the user key to the superclass and stores the map under the field
 * domainSettings.
 */
package com.valsanor.bolt.ws.connector.request;

import java.util.Map;

public class UpdateOrganizationGeneralSettings extends BaseWsRequest {
	private static final String UPDATE_ORGANIZATION_GENERAL_SETTINGS = "updateOrganizationGeneralSettings";
	private String clientOrgToken;
	private Map<String, String> domainSettings;
	
	public UpdateOrganizationGeneralSettings(String userKey, String clientOrgToken, Map<String, String> settings) {
		super(UPDATE_ORGANIZATION_GENERAL_SETTINGS, userKey);
		this.clientOrgToken = clientOrgToken;
		// Keeps the caller's map reference rather than a copy, so later edits to that map change
		// this request.
		this.domainSettings = settings;
	}

	public String getClientOrgToken() {
		return clientOrgToken;
	}

	public void setClientOrgToken(String clientOrgToken) {
		this.clientOrgToken = clientOrgToken;
	}

	public Map<String, String> getDomainSettings() {
		return domainSettings;
	}

	public void setDomainSettings(Map<String, String> domainSettings) {
		this.domainSettings = domainSettings;
	}
}
