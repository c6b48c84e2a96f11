/*
 * Carries the getOrganizationProjectsByName request: the constructor sets the request type, user
 * key and organization token, and the optional project filters are set through setters, with
 * partialMatch starting false.
 */
package com.valsanor.bolt.ws.connector.request;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetOrganizationProjectsByNameRequest extends BaseWsRequest {

	private static final String GET_ORGANIZATION_PROJECTS_BY_NAME = "getOrganizationProjectsByName";
	private String orgToken;


	private String projectName;
	private String projectToken;
	private Boolean partialMatch = false;
	private String productToken;

	public GetOrganizationProjectsByNameRequest(String userKey, String orgToken) {
		super(GET_ORGANIZATION_PROJECTS_BY_NAME, userKey);
		this.orgToken = orgToken;
	}
}
