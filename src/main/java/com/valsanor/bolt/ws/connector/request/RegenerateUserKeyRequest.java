/*
 * Request object for the regenerateUserKey call. It passes the caller's key to the base request
 * and holds the organization token and service user key that the call acts on.
 */
package com.valsanor.bolt.ws.connector.request;

public class RegenerateUserKeyRequest extends BaseWsRequest {

	private static final String REGENERATE_USER_KEY = "regenerateUserKey";

	private String orgToken;
	private String serviceUserKey;

	public RegenerateUserKeyRequest(String callerUserKey, String orgToken, String serviceUserKey) {
		super(REGENERATE_USER_KEY, callerUserKey);
		this.orgToken = orgToken;
		this.serviceUserKey = serviceUserKey;
	}

	public String getOrgToken() {
		return orgToken;
	}

	public void setOrgToken(String orgToken) {
		this.orgToken = orgToken;
	}

	public String getServiceUserKey() {
		return serviceUserKey;
	}

	public void setServiceUserKey(String serviceUserKey) {
		this.serviceUserKey = serviceUserKey;
	}
}
