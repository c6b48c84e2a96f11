/*
 * Requests the policies of one project by passing the fixed type name and the user key to the
 * superclass. It keeps the project token and an aggregatePolicies flag, both replaceable through
 * setters.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetProjectPoliciesRequest extends BaseWsRequest {
	private static final String GET_PROJECT_POLICIES = "getProjectPolicies";
	private String projectToken;
	/**
	 * Primitive boolean, always supplied by the constructor, so it cannot be null.
	 */
	private boolean aggregatePolicies;
	
	public GetProjectPoliciesRequest(String userKey, String projectToken, boolean aggregatePolicies) {
		super(GET_PROJECT_POLICIES, userKey);
		this.projectToken = projectToken;
		this.aggregatePolicies = aggregatePolicies;
	}

	public String getProjectToken() {
		return projectToken;
	}

	public void setProjectToken(String projectToken) {
		this.projectToken = projectToken;
	}

	public boolean isAggregatePolicies() {
		return aggregatePolicies;
	}

	public void setAggregatePolicies(boolean aggregatePolicies) {
		this.aggregatePolicies = aggregatePolicies;
	}
}
