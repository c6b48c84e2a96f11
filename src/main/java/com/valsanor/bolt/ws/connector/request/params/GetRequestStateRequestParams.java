/*
 * Pairs orgToken with requestToken as the parameters for a request-state lookup. The only
 * constructor sets both, and setters can replace them.
 */
package com.valsanor.bolt.ws.connector.request.params;

public class GetRequestStateRequestParams {

	private String orgToken;
	private String requestToken;
	
	public GetRequestStateRequestParams(String orgToken, String requestToken) {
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
