/*
 * Mutable bean of eight strings: an environment identifier, an org token and a shadow org token, a
 * service user key and email, a shadow user key, a return URL and an integrator email. Each has a
 * plain getter and setter with no validation, so any of them may be null or empty until set, and
 * PendingAuthorization inherits all of them.
 */
package com.valsanor.bolt.azdo.operation.api.resources;

public class RegistrationParamsDto {

    private String uniqueEnvIdentifier;
    private String orgToken;
    private String serviceUserKey;
    private String serviceUserEmail;
    private String shadowOrgToken;
    private String shadowUserKey;
    /**
     * Stored exactly as given; nothing here checks that it is a well-formed URL.
     */
    private String returnUrl;
    private String integratorEmail;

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

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getIntegratorEmail() {
        return integratorEmail;
    }

    public void setIntegratorEmail(String integratorEmail) {
        this.integratorEmail = integratorEmail;
    }
}
