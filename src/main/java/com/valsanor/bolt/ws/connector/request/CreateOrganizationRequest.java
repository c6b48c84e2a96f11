/*
 * Request body for creating an organization. The constructor fixes the request type, access token,
 * name and admin email, so the settings map is the one part callers change after construction.
 */
package com.valsanor.bolt.ws.connector.request;

import java.util.HashMap;
import java.util.Map;

/**
 * requestType "createOrganization". Creates an organization with this admin. generalSettings starts empty and is filled through its getter.
 */
public class CreateOrganizationRequest extends WsAccessTokenRequest {

    private static final String CREATE_ORGANIZATION = "createOrganization";

    private String orgName;
    private String adminEmail;
    /**
     * Initialized when the object is created, so an organization given no settings still holds an
     * empty map, never null.
     */
    private Map<String, String> generalSettings = new HashMap<>();

    public CreateOrganizationRequest(String accessToken, String orgName, String adminEmail) {
        super(CREATE_ORGANIZATION, accessToken);
        this.orgName = orgName;
        this.adminEmail = adminEmail;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    /**
     * The live map, never null; callers add settings through it.
     */
    public Map<String, String> getGeneralSettings() {
        return generalSettings;
    }
}
