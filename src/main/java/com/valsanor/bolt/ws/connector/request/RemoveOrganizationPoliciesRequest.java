/*
 * Asks to remove policies, identified by integer ids, from one organization. The constructor
 * passes the fixed type name and the user key to the superclass and stores the org token and the
 * id collection.
 */
package com.valsanor.bolt.ws.connector.request;

import java.util.Collection;

public class RemoveOrganizationPoliciesRequest extends BaseWsRequest{
	private static final String REMOVE_ORGANIZATION_POLICIES = "removeOrganizationPolicies";
	
	private String orgToken;
	/**
	 * Holds the caller's collection reference as given, so a null or empty collection is stored
	 * unchanged.
	 */
	private Collection<Integer> policyIds;
	
	public RemoveOrganizationPoliciesRequest(String userKey, String orgToken, Collection<Integer> policyIds) {
		super(REMOVE_ORGANIZATION_POLICIES, userKey);
		this.orgToken = orgToken;
		this.policyIds = policyIds;
	}

	public String getOrgToken() {
		return orgToken;
	}

	public void setOrgToken(String orgToken) {
		this.orgToken = orgToken;
	}

	public Collection<Integer> getPolicyIds() {
		return policyIds;
	}

	public void setPolicyIds(Collection<Integer> policyIds) {
		this.policyIds = policyIds;
	}
}
