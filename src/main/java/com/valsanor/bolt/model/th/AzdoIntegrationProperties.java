/*
 * Holds one Azdo integration record as a mutable bean: environment links, the ws organisation and
 * service-user keys with their shadow counterparts, lifecycle dates, a credential mode string, and
 * the rotation timestamps that KeyRotatable requires. Each field is read and written only through
 * a plain getter and setter, with no defaults or checks. equals and hashCode work on the same
 * chosen subset of fields, on top of whatever AbsModel compares. Instances therefore behave as
 * hash keys only while those fields stay unchanged.
 */
package com.valsanor.bolt.model.th;

import com.valsanor.bolt.model.AbsModel;

import java.util.Date;
import java.util.Objects;

public class AzdoIntegrationProperties extends AbsModel implements KeyRotatable {
    /**
     * Credential mode discriminator for this integration
     * AUTH_TYPE_PAT   — Personal Access Token flow
     * AUTH_TYPE_OAUTH — OAuth 2.0 flow
     */
    public static final String AUTH_TYPE_PAT = "PAT";
    public static final String AUTH_TYPE_OAUTH = "OAUTH";

    /**
     * Suffixes for the secret names holding the OAuth refresh token and access token.
     */
    public static final String OAUTH_REFRESH_TOKEN_SECRET_SUFFIX = "-oauth";
    public static final String OAUTH_ACCESS_TOKEN_SECRET_SUFFIX = "-oauth-access";

    private Date createdDate;
    private Date modifiedDate;
    private Date removedDate;
    private Date personalAccessTokenRemovedDate;
    private Integer wsEnvPropertiesId;
    private String wsEnvUrl;
    private String wsEnvUniqueIdentifier;
    private String azdoUserId;
    private String wsOrgToken;
    private String wsServiceUserKey;
    private String wsServiceUserEmail;
    private String wsShadowOrgToken;
    private String wsShadowServiceUserKey;

    // ── OAuth-based integration fields ───────────────────────────────────────

    /**
     * Credential mode discriminator.
     */
    private String authType;

    /**
     * Timestamp of the most recent successful access-token issuance or refresh.
     */
    private Date oauthLastRefreshedAt;

    /**
     * Tracks Last Key Rotation performed to this Integration
     */
    private Date lastRotatedAt;
    /**
     * Tracks last attempt of Key Rotation
     * When a key rotation operation fails,
     * this field is updated, confirming an attempt has been performed
     */
    private Date lastRotatedFailedAt;

    /**
     * Leaves every field declared here null, authType included, so nothing picks a credential mode
     * by default and readers of authType must handle null.
     */
    public AzdoIntegrationProperties() {
    }

    /**
     * Demands the exact same runtime class, so a subclass instance never equals a plain one, then
     * defers to AbsModel before comparing fields null-safely with Objects.equals. createdDate,
     * wsEnvUrl, wsEnvUniqueIdentifier, authType and oauthLastRefreshedAt take no part, so two
     * records differing only there are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AzdoIntegrationProperties that = (AzdoIntegrationProperties) o;
        return Objects.equals(azdoUserId, that.azdoUserId)
                && Objects.equals(wsEnvPropertiesId, that.wsEnvPropertiesId)
                && Objects.equals(wsOrgToken, that.wsOrgToken)
                && Objects.equals(wsServiceUserKey, that.wsServiceUserKey)
                && Objects.equals(wsServiceUserEmail, that.wsServiceUserEmail)
                && Objects.equals(wsShadowOrgToken, that.wsShadowOrgToken)
                && Objects.equals(wsShadowServiceUserKey, that.wsShadowServiceUserKey)
                && Objects.equals(modifiedDate, that.modifiedDate)
                && Objects.equals(removedDate, that.removedDate)
                && Objects.equals(personalAccessTokenRemovedDate, that.personalAccessTokenRemovedDate)
                && Objects.equals(lastRotatedAt, that.lastRotatedAt)
                && Objects.equals(lastRotatedFailedAt, that.lastRotatedFailedAt);
    }

    /**
     * Hashes super.hashCode() plus the same twelve fields equals compares, so equal objects get
     * equal hashes. Objects.hash starts at 1 and folds each value as 31 * acc + hash, with null
     * counting as 0; for one argument x that gives 31 + x.hashCode(), and 31 for null.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), azdoUserId, wsEnvPropertiesId, wsOrgToken,
                wsServiceUserKey, wsServiceUserEmail, wsShadowOrgToken, wsShadowServiceUserKey,
                modifiedDate, removedDate, personalAccessTokenRemovedDate, lastRotatedAt, lastRotatedFailedAt);
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Hands out the stored Date itself, so mutating it changes this object and, because
     * modifiedDate feeds hashCode, can leave the object unreachable in a hash set.
     */
    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public Date getRemovedDate() {
        return removedDate;
    }

    public void setRemovedDate(Date removedDate) {
        this.removedDate = removedDate;
    }

    public Date getPersonalAccessTokenRemovedDate() {
        return personalAccessTokenRemovedDate;
    }

    public void setPersonalAccessTokenRemovedDate(Date personalAccessTokenRemovedDate) {
        this.personalAccessTokenRemovedDate = personalAccessTokenRemovedDate;
    }

    public Integer getWsEnvPropertiesId() {
        return wsEnvPropertiesId;
    }

    public void setWsEnvPropertiesId(Integer wsEnvPropertiesId) {
        this.wsEnvPropertiesId = wsEnvPropertiesId;
    }

    public String getWsEnvUrl() {
        return wsEnvUrl;
    }

    public void setWsEnvUrl(String wsEnvUrl) {
        this.wsEnvUrl = wsEnvUrl;
    }

    public String getWsEnvUniqueIdentifier() {
        return wsEnvUniqueIdentifier;
    }

    public void setWsEnvUniqueIdentifier(String wsEnvUniqueIdentifier) {
        this.wsEnvUniqueIdentifier = wsEnvUniqueIdentifier;
    }

    public String getAzdoUserId() {
        return azdoUserId;
    }

    public void setAzdoUserId(String azdoUserId) {
        this.azdoUserId = azdoUserId;
    }

    public String getWsOrgToken() {
        return wsOrgToken;
    }

    public void setWsOrgToken(String wsOrgToken) {
        this.wsOrgToken = wsOrgToken;
    }

    public String getWsServiceUserKey() {
        return wsServiceUserKey;
    }

    public void setWsServiceUserKey(String wsServiceUserKey) {
        this.wsServiceUserKey = wsServiceUserKey;
    }

    public String getWsServiceUserEmail() {
        return wsServiceUserEmail;
    }

    public void setWsServiceUserEmail(String wsServiceUserEmail) {
        this.wsServiceUserEmail = wsServiceUserEmail;
    }

    public String getWsShadowOrgToken() {
        return wsShadowOrgToken;
    }

    public void setWsShadowOrgToken(String wsShadowOrgToken) {
        this.wsShadowOrgToken = wsShadowOrgToken;
    }

    public String getWsShadowServiceUserKey() {
        return wsShadowServiceUserKey;
    }

    public void setWsShadowServiceUserKey(String wsShadowServiceUserKey) {
        this.wsShadowServiceUserKey = wsShadowServiceUserKey;
    }

    /**
     * These four overrides are what KeyRotatable asks for, letting code typed against that
     * interface read and stamp rotation dates without knowing this class.
     */
    @Override
    public Date getLastRotatedAt() {
        return lastRotatedAt;
    }

    @Override
    public void setLastRotatedAt(Date lastRotatedAt) {
        this.lastRotatedAt = lastRotatedAt;
    }

    /**
     * Kept apart from lastRotatedAt; setting one never clears or updates the other, so a caller
     * must set each one explicitly.
     */
    @Override
    public Date getLastRotatedFailedAt() {
        return lastRotatedFailedAt;
    }

    @Override
    public void setLastRotatedFailedAt(Date lastRotatedFailedAt) {
        this.lastRotatedFailedAt = lastRotatedFailedAt;
    }

    public String getAuthType() {
        return authType;
    }

    /**
     * Stores any string as given; nothing here checks it against AUTH_TYPE_PAT or AUTH_TYPE_OAUTH,
     * and it does not affect equals or hashCode.
     */
    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public Date getOauthLastRefreshedAt() {
        return oauthLastRefreshedAt;
    }

    /**
     * Like authType, this timestamp is outside equals and hashCode, so recording a refresh leaves
     * the object's hash unchanged.
     */
    public void setOauthLastRefreshedAt(Date oauthLastRefreshedAt) {
        this.oauthLastRefreshedAt = oauthLastRefreshedAt;
    }
}
