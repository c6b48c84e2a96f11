/*
 * Carries the JSON body shared by the registration, sync and remove endpoints of
 * AzdoIntegrationRestService as plain getters and setters with no validation. Registration reads
 * every field, while sync and remove read only the org token.
 */
package com.valsanor.bolt.azdo.operation.api.resources;

public class RegistrationParamsDto {

    private String uniqueEnvIdentifier;
    /**
     * Each endpoint masks this to its first five characters plus asterisks for logging before its
     * try block, so it must be non-null and at least five characters long.
     */
    private String orgToken;
    private String serviceUserKey;
    private String serviceUserEmail;
    private String shadowOrgToken;
    private String shadowUserKey;

    public String getUniqueEnvIdentifier() {
        return uniqueEnvIdentifier;
    }

    public void setUniqueEnvIdentifier(String uniqueEnvIdentifier) {
        this.uniqueEnvIdentifier = uniqueEnvIdentifier;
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

    public String getServiceUserEmail() {
        return serviceUserEmail;
    }

    public void setServiceUserEmail(String serviceUserEmail) {
        this.serviceUserEmail = serviceUserEmail;
    }

    public String getShadowOrgToken() {
        return shadowOrgToken;
    }

    public void setShadowOrgToken(String shadowOrgToken) {
        this.shadowOrgToken = shadowOrgToken;
    }

    public String getShadowUserKey() {
        return shadowUserKey;
    }

    public void setShadowUserKey(String shadowUserKey) {
        this.shadowUserKey = shadowUserKey;
    }
}
