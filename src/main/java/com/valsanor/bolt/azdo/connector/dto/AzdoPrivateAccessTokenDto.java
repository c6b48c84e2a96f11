/*
 * Mutable bean holding one access token record: identifiers for client, access, authorization,
 * host authorization and user, a validity window, a display name, a scope, target accounts, two
 * token strings and two flags. Each field is read and written through its own getter and setter
 * with no validation, conversion or defaulting, so whatever a caller or deserializer sets is
 * returned unchanged.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoPrivateAccessTokenDto {
    private String clientId;
    private String accessId;
    private String authorizationId;
    private String hostAuthorizationId;
    private String userId;
    /**
     * validFrom and validTo are kept as raw strings. Nothing here parses or compares them, so
     * checking a token against its validity window is left to the caller.
     */
    private String validFrom;
    private String validTo;
    private  String displayName;
    private String scope;
    /**
     * The array is stored and returned by reference, so changing elements through
     * getTargetAccounts also changes this object's state.
     */
    private String[] targetAccounts;
    private String token;
    private String alternateToken;
    private  boolean isValid;
    private  boolean isPublic;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getAccessId() {
        return accessId;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public String getHostAuthorizationId() {
        return hostAuthorizationId;
    }

    public void setHostAuthorizationId(String hostAuthorizationId) {
        this.hostAuthorizationId = hostAuthorizationId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String[] getTargetAccounts() {
        return targetAccounts;
    }

    public void setTargetAccounts(String[] targetAccounts) {
        this.targetAccounts = targetAccounts;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAlternateToken() {
        return alternateToken;
    }

    public void setAlternateToken(String alternateToken) {
        this.alternateToken = alternateToken;
    }

    /**
     * Under JavaBeans naming, isValid/setValid and isPublic/setPublic describe boolean properties
     * named valid and public rather than isValid and isPublic. Both default to false until set.
     */
    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }
}
