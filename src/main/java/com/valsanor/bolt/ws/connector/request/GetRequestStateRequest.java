/*
 * Asks for the state of the request named by requestToken within the organization given by
 * orgToken. The constructor sends the fixed type name and the user key upward and stores both
 * tokens, each with a setter.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetRequestStateRequest extends BaseWsRequest {
	private static final String GET_REQUEST_STATE = "getRequestState";
	private String orgToken;
	private String requestToken;
	
	public GetRequestStateRequest(String userKey, String orgToken, String requestToken) {
		super(GET_REQUEST_STATE, userKey);
		this.orgToken = orgToken;
		this.requestToken = requestToken;
	}

	public String getOrgToken() {
		return orgToken;
	}

	public void setOrgToken(String orgToken) {
		this.orgToken = orgToken;
	}

	public String getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(String requestToken) {
		this.requestToken = requestToken;
	}
}
