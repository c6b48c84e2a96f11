/*
 * Requests library details for one project, naming library key UUIDs in a collection. The
 * constructor hands the fixed type name and the user key to the superclass.
 */
package com.valsanor.bolt.ws.connector.request;

import java.util.Collection;

public class GetProjectLibrariesInfoRequest extends BaseWsRequest{
	private static final String GET_PROJECT_LIBRARIES_INFO = "getProjectLibrariesInfo";
	private String projectToken;
	private Collection<String> keyUuids;
	
	public GetProjectLibrariesInfoRequest(String userKey, String projectToken, Collection<String> keyUuids) {
		super(GET_PROJECT_LIBRARIES_INFO, userKey);
		this.projectToken = projectToken;
		// Stores the caller's collection reference itself, so later changes the caller makes to
		// that collection show in this request.
		this.keyUuids = keyUuids;
	}

	public String getProjectToken() {
		return projectToken;
	}

	public void setProjectToken(String projectToken) {
		this.projectToken = projectToken;
	}

	public Collection<String> getKeyUuids() {
		return keyUuids;
	}

	public void setKeyUuids(Collection<String> keyUuids) {
		this.keyUuids = keyUuids;
	}
}
