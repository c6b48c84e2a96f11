/*
 * Requests the policies of one organization: the constructor passes the fixed request type name
 * and the user key to the superclass and stores the org token, which a setter can change later.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetOrganizationPoliciesRequest extends BaseWsRequest {
	private static final String GET_ORGANIZATION_POLICIES = "getOrganizationPolicies";
	private String orgToken;
	
	public GetOrganizationPoliciesRequest(String userKey, String orgToken) {
		super(GET_ORGANIZATION_POLICIES, userKey);
		this.orgToken = orgToken;
	}

	public String getOrgToken() {
		return orgToken;
	}

	public void setOrgToken(String orgToken) {
		this.orgToken = orgToken;
	}
}
