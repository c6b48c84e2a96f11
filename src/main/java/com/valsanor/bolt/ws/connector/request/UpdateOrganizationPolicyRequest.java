/*
 * Updates one organization policy by pairing the org token with a Policy object. The constructor
 * passes the fixed type name and the user key to the superclass, and setters allow both fields to
 * be replaced.
 */
package com.valsanor.bolt.ws.connector.request;

import com.valsanor.bolt.model.ws.policies.Policy;

public class UpdateOrganizationPolicyRequest extends BaseWsRequest {
	private static final String UPDATE_ORGANIZATION_POLICY = "updateOrganizationPolicy";
	
	private String orgToken;
	private Policy policy;
	
	public UpdateOrganizationPolicyRequest(String userKey, String orgToken, Policy policy) {
		super(UPDATE_ORGANIZATION_POLICY, userKey);
		this.orgToken = orgToken;
		this.policy = policy;
	}

	public String getOrgToken() {
		return orgToken;
	}

	public void setOrgToken(String orgToken) {
		this.orgToken = orgToken;
	}

	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

}
