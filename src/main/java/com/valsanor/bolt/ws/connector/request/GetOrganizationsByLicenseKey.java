/*
 * Request body for looking up organizations by license key. The constructor sets the request type
 * and access token and stores the license key, which is read-only afterwards.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "getOrganizationsByLicenseKey". Lists the organizations that hold this license key.
 */
public class GetOrganizationsByLicenseKey extends WsAccessTokenRequest {

    private static final String GET_ORGANIZATIONS_BY_LICENSE_KEY = "getOrganizationsByLicenseKey";

    private String licenseKey;

    public GetOrganizationsByLicenseKey(String accessToken, String licenseKey) {
        super(GET_ORGANIZATIONS_BY_LICENSE_KEY, accessToken);
        this.licenseKey = licenseKey;
    }

    public String getLicenseKey() {
        return licenseKey;
    }
}
