/*
 * Reports a request's state as one PluginRequestStateATO value plus a timestamp string. The
 * no-argument constructor leaves both null so they can be set later.
 */
package com.valsanor.bolt.ws.connector.response;

public class GetRequestStateResponse extends ApiResponse {

	private PluginRequestStateATO requestState;
	/**
	 * Kept as an unparsed String.
	 */
	private String timestamp;
	
	public GetRequestStateResponse() {
		
	}
	
	public GetRequestStateResponse(PluginRequestStateATO requestState, String timestamp) {
		this.requestState = requestState;
		this.timestamp = timestamp;
	}

	public PluginRequestStateATO getRequestState() {
		return requestState;
	}

	public void setRequestState(PluginRequestStateATO requestState) {
		this.requestState = requestState;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

}
