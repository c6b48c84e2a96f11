/*
 * Asks to rerun a plugin audit for the request named by requestToken in the organization given by
 * orgToken. The constructor takes orgToken before requestToken, the reverse of the field order, so
 * argument order matters.
 */
package com.valsanor.bolt.ws.connector.request;

public class RerunPluginAuditRequest extends BaseWsRequest {
	private static final String RERUN_PLUGIN_AUDIT = "rerunPluginAudit";
	private String requestToken;
	private String orgToken;
	
	public RerunPluginAuditRequest(String userKey, String orgToken, String requestToken) {
		super(RERUN_PLUGIN_AUDIT, userKey);
		this.requestToken = requestToken;
		this.orgToken = orgToken;
	}

	public String getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(String requestToken) {
		this.requestToken = requestToken;
	}

	public String getOrgToken() {
		return orgToken;
	}

	public void setOrgToken(String orgToken) {
		this.orgToken = orgToken;
	}
}
