/*
 * Requests an organization's general settings by passing the fixed request type name and the user
 * key to the superclass. The client org token is kept in a mutable field that its setter can
 * change.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetOrganizationGeneralSettings extends BaseWsRequest {
	private static final String GET_ORGANIZATION_POLICIES = "getOrganizationGeneralSettings";
	private String clientOrgToken;
	
	public GetOrganizationGeneralSettings(String userKey, String clientOrgToken) {
		super(GET_ORGANIZATION_POLICIES, userKey);
		this.clientOrgToken = clientOrgToken;
	}

	public String getClientOrgToken() {
		return clientOrgToken;
	}

	public void setClientOrgToken(String clientOrgToken) {
		this.clientOrgToken = clientOrgToken;
	}
}
