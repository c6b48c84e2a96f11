/*
 * Holds one Bitbucket app installation record as a mutable bean: environment links, the app key,
 * client id, account details and public key, a RegistrationStatus, the ws organisation and
 * service-user keys with shadow counterparts, lifecycle dates, and the rotation timestamps
 * KeyRotatable requires. There are no initializers and no checks, so every field declared here
 * stays null until its setter runs. equals and hashCode agree on one chosen subset of fields, on
 * top of AbsModel's own comparison.
 */
package com.valsanor.bolt.model.th;

import com.valsanor.bolt.model.AbsModel;

import java.util.Date;
import java.util.Objects;

/**
 * Shared model containing properties related to the Bitbucket App.
 */
public class BitbucketAppInstallationProperties extends AbsModel implements KeyRotatable {
    private Date createdDate;
    private Date modifiedDate;
    private Date removedDate;
    /**
     * A boxed Integer here, while GitHubAppInstallationProperties keeps the same-named field as a
     * String, so copying it between the two models needs a conversion.
     */
    private Integer wsEnvPropertiesId;
    private String wsEnvUrl;
    private String wsEnvUniqueIdentifier;
    private String bbAppKey;
    private String bbClientId;
    private String bbAccountId;
    private String bbAccountName;
    private String bbPublicKey;
    /**
     * Starts null here, unlike the GitHub model where it defaults to OTHER; code reading it must
     * allow for null.
     */
    private RegistrationStatus registrationStatus;
    private String wsOrgToken;
    private String wsServiceUserKey;
    private String wsServiceUserEmail;
    private String wsShadowOrgToken;
    private String wsShadowServiceUserKey;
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
     * Requires the same runtime class and a passing AbsModel check, then compares fourteen fields
     * null-safely with Objects.equals. createdDate, wsEnvUrl, wsEnvUniqueIdentifier, bbAccountId
     * and bbAccountName are left out, so two installations differing only in those compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        BitbucketAppInstallationProperties that = (BitbucketAppInstallationProperties) o;
        return Objects.equals(bbClientId, that.bbClientId)
                && Objects.equals(bbAppKey, that.bbAppKey)
                && Objects.equals(bbPublicKey, that.bbPublicKey)
                && Objects.equals(registrationStatus, that.registrationStatus)
                && Objects.equals(wsEnvPropertiesId, that.wsEnvPropertiesId)
                && Objects.equals(wsOrgToken, that.wsOrgToken)
                && Objects.equals(wsServiceUserKey, that.wsServiceUserKey)
                && Objects.equals(wsServiceUserEmail, that.wsServiceUserEmail)
                && Objects.equals(wsShadowOrgToken, that.wsShadowOrgToken)
                && Objects.equals(wsShadowServiceUserKey, that.wsShadowServiceUserKey)
                && Objects.equals(modifiedDate, that.modifiedDate)
                && Objects.equals(removedDate, that.removedDate)
                && Objects.equals(lastRotatedAt, that.lastRotatedAt)
                && Objects.equals(lastRotatedFailedAt, that.lastRotatedFailedAt);
    }

    /**
     * Covers the same fourteen fields as equals; the argument order differs from equals, which
     * changes the resulting number but not the rule that equal objects hash alike. Objects.hash
     * folds each value as 31 * acc + hash starting from 1, with null adding 0.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), bbAppKey, bbClientId, bbPublicKey,
                registrationStatus, wsEnvPropertiesId,
                wsOrgToken, wsServiceUserKey, wsServiceUserEmail, wsShadowOrgToken, wsShadowServiceUserKey,
                modifiedDate, removedDate, lastRotatedAt, lastRotatedFailedAt);
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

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

    public String getBbAppKey() {
        return bbAppKey;
    }

    public void setBbAppKey(String bbAppKey) {
        this.bbAppKey = bbAppKey;
    }

    public String getBbClientId() {
        return bbClientId;
    }

    public void setBbClientId(String bbClientId) {
        this.bbClientId = bbClientId;
    }

    public String getBbAccountId() {
        return bbAccountId;
    }

    /**
     * Changing the account id, like the account name, does not move the object's hash, since
     * neither field takes part in equals or hashCode.
     */
    public void setBbAccountId(String bbAccountId) {
        this.bbAccountId = bbAccountId;
    }

    public String getBbAccountName() {
        return bbAccountName;
    }

    public void setBbAccountName(String bbAccountName) {
        this.bbAccountName = bbAccountName;
    }

    public String getBbPublicKey() {
        return bbPublicKey;
    }

    public void setBbPublicKey(String bbPublicKey) {
        this.bbPublicKey = bbPublicKey;
    }

    public RegistrationStatus getRegistrationStatus() {
        return registrationStatus;
    }

    /**
     * registrationStatus does take part in equals and hashCode, so updating it on an object
     * already stored in a hash set or used as a map key strands that entry.
     */
    public void setRegistrationStatus(RegistrationStatus registrationStatus) {
        this.registrationStatus = registrationStatus;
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
     * These four overrides satisfy KeyRotatable; the success and failure timestamps are stored
     * apart, and setting one leaves the other as it was.
     */
    @Override
    public Date getLastRotatedAt() {
        return lastRotatedAt;
    }

    @Override
    public void setLastRotatedAt(Date lastRotatedAt) {
        this.lastRotatedAt = lastRotatedAt;
    }

    @Override
    public Date getLastRotatedFailedAt() {
        return lastRotatedFailedAt;
    }

    @Override
    public void setLastRotatedFailedAt(Date lastRotatedFailedAt) {
        this.lastRotatedFailedAt = lastRotatedFailedAt;
    }
}
