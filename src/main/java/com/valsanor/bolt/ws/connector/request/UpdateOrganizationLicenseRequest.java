/*
 * Replaces an organization's license key. The constructor's key parameter goes with the fixed type
 * name to the superclass, while orgToken and newLicenseKey are stored here and can be changed by
 * setters.
 */
package com.valsanor.bolt.ws.connector.request;

public class UpdateOrganizationLicenseRequest extends BaseWsRequest {
	private static final String UPDATE_ORGANIZATION_LICENSE = "updateOrganizationLicenseKey";
	private String orgToken;
	private String newLicenseKey;
	
	public UpdateOrganizationLicenseRequest(String accessKey, String orgToken, String newLicenseKey) {
		super(UPDATE_ORGANIZATION_LICENSE, accessKey);
		this.orgToken = orgToken;
		this.newLicenseKey = newLicenseKey;
	}

	public String getOrgToken() {
		return orgToken;
	}

	public void setOrgToken(String orgToken) {
		this.orgToken = orgToken;
	}

	public String getNewLicenseKey() {
		return newLicenseKey;
	}

	public void setNewLicenseKey(String newLicenseKey) {
		this.newLicenseKey = newLicenseKey;
	}
}
