/*
 * Holds one GitHub app installation record as a mutable bean: registration state and type, app and
 * installation identifiers, a ws organisation token and shadow credentials, user and location
 * details, a free-form property map, several timestamps, and the rotation dates KeyRotatable
 * requires. Unlike its sibling models it starts with values: registrationStatus and
 * registrationType are OTHER, lastAccessDate and lastSyncTime come from
 * DateTimeUtils.getUtcDateTime() at construction, and additionalProperties is an empty HashMap.
 * Setters for the identifiers, lastAccessDate, createdDate and wsOrgToken return this for
 * chaining; the others return void. equals and hashCode agree on nineteen fields plus AbsModel's
 * comparison.
 */
package com.valsanor.bolt.model.th;

import com.valsanor.bolt.model.AbsModel;
import com.valsanor.common.utils.DateTimeUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared model containing properties related to the GitHub App.
 */
public class GitHubAppInstallationProperties extends AbsModel implements KeyRotatable {
    /**
     * Both defaults stand until a setter replaces them; a setter may still store null, which
     * equals then treats as different from OTHER.
     */
    private RegistrationStatus registrationStatus = RegistrationStatus.OTHER;
    private RegistrationType registrationType = RegistrationType.OTHER;
    private String gitHubPrivateKeyId;
    /**
     * Kept as a String here, whereas the Bitbucket and Azdo models hold a field of the same name
     * as an Integer.
     */
    private String wsEnvPropertiesId;
    private String secretName;
    private String gitHubAppId;
    private String wsGitHubAppId;
    private String wsOrgToken;
    private String ghInstallationId;
    private String scmAccountId;
    /**
     * Stamped when the object is built and included in equals, so two instances created in
     * different milliseconds compare unequal until lastAccessDate is set to the same value on
     * both.
     */
    private Date lastAccessDate = DateTimeUtils.getUtcDateTime();
    private Date createdDate;
    private Date licenseKeyCreationTime;
    private Date activationTime;
    private String installationUserEmail;
    private String registrationUserEmail;
    private String userIp;
    /**
     * Starts as an empty map rather than null, but it is outside equals and hashCode, so its
     * contents never affect equality.
     */
    private Map<String, Object> additionalProperties = new HashMap<>();
    private String verificationToken;
    private String country;
    private String wsAdminEmail;
    private String shadowOrgToken;
    private String shadowUser;
    /**
     * Also stamped at construction, but unlike lastAccessDate it is excluded from equals and
     * hashCode, so instances built at different moments can still be equal.
     */
    private Date lastSyncTime = DateTimeUtils.getUtcDateTime();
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
     * Checks identity, then the exact runtime class, then AbsModel, and returns false at the first
     * field that differs. scmAccountId, additionalProperties, shadowOrgToken, shadowUser,
     * lastSyncTime, lastRotatedAt and lastRotatedFailedAt are not examined, so rotation stamps or
     * sync times never make two records unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GitHubAppInstallationProperties that = (GitHubAppInstallationProperties) o;

        // These two fields are compared by reference with != rather than equals, so a match
        // requires the very same constant or both null.
        if (registrationStatus != that.registrationStatus) return false;
        if (registrationType != that.registrationType) return false;
        // Each ternary is a null-safe comparison: when this side is null the fields match only if
        // the other side is null too, otherwise String or Date equals decides.
        if (gitHubPrivateKeyId != null ? !gitHubPrivateKeyId.equals(that.gitHubPrivateKeyId) : that.gitHubPrivateKeyId != null)
            return false;
        if (wsEnvPropertiesId != null ? !wsEnvPropertiesId.equals(that.wsEnvPropertiesId) : that.wsEnvPropertiesId != null)
            return false;
        if (secretName != null ? !secretName.equals(that.secretName) : that.secretName != null) return false;
        if (gitHubAppId != null ? !gitHubAppId.equals(that.gitHubAppId) : that.gitHubAppId != null) return false;
        if (wsGitHubAppId != null ? !wsGitHubAppId.equals(that.wsGitHubAppId) : that.wsGitHubAppId != null)
            return false;
        if (wsOrgToken != null ? !wsOrgToken.equals(that.wsOrgToken) : that.wsOrgToken != null) return false;
        if (ghInstallationId != null ? !ghInstallationId.equals(that.ghInstallationId) : that.ghInstallationId != null)
            return false;
        if (lastAccessDate != null ? !lastAccessDate.equals(that.lastAccessDate) : that.lastAccessDate != null)
            return false;
        if (createdDate != null ? !createdDate.equals(that.createdDate) : that.createdDate != null) return false;
        if (licenseKeyCreationTime != null ? !licenseKeyCreationTime.equals(that.licenseKeyCreationTime) : that.licenseKeyCreationTime != null)
            return false;
        if (activationTime != null ? !activationTime.equals(that.activationTime) : that.activationTime != null)
            return false;
        if (installationUserEmail != null ? !installationUserEmail.equals(that.installationUserEmail) : that.installationUserEmail != null)
            return false;
        if (userIp != null ? !userIp.equals(that.userIp) : that.userIp != null) return false;
        if (registrationUserEmail != null ? !registrationUserEmail.equals(that.registrationUserEmail) : that.registrationUserEmail != null)
            return false;
        if (verificationToken != null ? !verificationToken.equals(that.verificationToken) : that.verificationToken != null)
            return false;
        if(country != null ? !country.equals(that.country) : that.country != null)
            return false;
        // The last field's comparison becomes the return value itself, so an instance matching on
        // all eighteen earlier checks is equal exactly when wsAdminEmail also matches.
        return wsAdminEmail != null ? wsAdminEmail.equals(that.wsAdminEmail) : that.wsAdminEmail == null;
    }

    @Override
    public int hashCode() {
        // Starts from AbsModel's hash and folds in the same nineteen fields equals checks, each as
        // 31 * result + fieldHash with null counting 0. With result h and registrationStatus
        // hashing to s, the first step gives 31h + s, and int overflow simply wraps.
        int result = super.hashCode();
        result = 31 * result + (registrationStatus != null ? registrationStatus.hashCode() : 0);
        result = 31 * result + (registrationType != null ? registrationType.hashCode() : 0);
        result = 31 * result + (gitHubPrivateKeyId != null ? gitHubPrivateKeyId.hashCode() : 0);
        result = 31 * result + (wsEnvPropertiesId != null ? wsEnvPropertiesId.hashCode() : 0);
        result = 31 * result + (secretName != null ? secretName.hashCode() : 0);
        result = 31 * result + (gitHubAppId != null ? gitHubAppId.hashCode() : 0);
        result = 31 * result + (wsGitHubAppId != null ? wsGitHubAppId.hashCode() : 0);
        result = 31 * result + (wsOrgToken != null ? wsOrgToken.hashCode() : 0);
        result = 31 * result + (ghInstallationId != null ? ghInstallationId.hashCode() : 0);
        result = 31 * result + (lastAccessDate != null ? lastAccessDate.hashCode() : 0);
        result = 31 * result + (createdDate != null ? createdDate.hashCode() : 0);
        result = 31 * result + (licenseKeyCreationTime != null ? licenseKeyCreationTime.hashCode() : 0);
        result = 31 * result + (activationTime != null ? activationTime.hashCode() : 0);
        result = 31 * result + (installationUserEmail != null ? installationUserEmail.hashCode() : 0);
        result = 31 * result + (userIp != null ? userIp.hashCode() : 0);
        result = 31 * result + (registrationUserEmail != null ? registrationUserEmail.hashCode() : 0);
        result = 31 * result + (verificationToken != null ? verificationToken.hashCode() : 0);
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (wsAdminEmail != null ? wsAdminEmail.hashCode() : 0);
        // Field order here fixes the number produced, so reordering lines changes every stored
        // hash but not whether equal objects agree.
        return result;
    }

    public RegistrationStatus getRegistrationStatus() {
        return registrationStatus;
    }

    public void setRegistrationStatus(RegistrationStatus registrationStatus) {
        this.registrationStatus = registrationStatus;
    }

    public String getGitHubPrivateKeyId() {
        return gitHubPrivateKeyId;
    }

    /**
     * Returns this so that calls chain, as in new
     * GitHubAppInstallationProperties().setGitHubAppId(a).setGhInstallationId(b).setWsOrgToken(c).
     */
    public GitHubAppInstallationProperties setGitHubPrivateKeyId(String gitHubPrivateKeyId) {
        this.gitHubPrivateKeyId = gitHubPrivateKeyId;
        return this;
    }

    public String getWsEnvPropertiesId() {
        return wsEnvPropertiesId;
    }

    public GitHubAppInstallationProperties setWsEnvPropertiesId(String wsEnvPropertiesId) {
        this.wsEnvPropertiesId = wsEnvPropertiesId;
        return this;
    }

    public String getSecretName() {
        return secretName;
    }

    public GitHubAppInstallationProperties setSecretName(String secretName) {
        this.secretName = secretName;
        return this;
    }

    public String getGitHubAppId() {
        return gitHubAppId;
    }

    public GitHubAppInstallationProperties setGitHubAppId(String gitHubAppId) {
        this.gitHubAppId = gitHubAppId;
        return this;
    }

    public String getWsGitHubAppId() {
        return wsGitHubAppId;
    }

    public GitHubAppInstallationProperties setWsGitHubAppId(String wsGitHubAppId) {
        this.wsGitHubAppId = wsGitHubAppId;
        return this;
    }

    public String getGhInstallationId() {
        return ghInstallationId;
    }

    public GitHubAppInstallationProperties setGhInstallationId(String ghInstallationId) {
        this.ghInstallationId = ghInstallationId;
        return this;
    }

    public String getScmAccountId() {
        return scmAccountId;
    }

    /**
     * scmAccountId plays no part in equals or hashCode, so records differing only in it are
     * treated as equal.
     */
    public GitHubAppInstallationProperties setScmAccountId(String scmAccountId) {
        this.scmAccountId = scmAccountId;
        return this;
    }

    public Date getLastAccessDate() {
        return lastAccessDate;
    }

    public GitHubAppInstallationProperties setLastAccessDate(Date lastAccessDate) {
        this.lastAccessDate = lastAccessDate;
        return this;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public GitHubAppInstallationProperties setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
        return this;
    }

    public String getWsOrgToken() {
        return wsOrgToken;
    }

    public GitHubAppInstallationProperties setWsOrgToken(String wsOrgToken) {
        this.wsOrgToken = wsOrgToken;
        return this;
    }

    public Date getLicenseKeyCreationTime() {
        return licenseKeyCreationTime;
    }

    /**
     * From here on setters return void, so a chain of calls must end before any of them.
     */
    public void setLicenseKeyCreationTime(Date licenseKeyCreationTime) {
        this.licenseKeyCreationTime = licenseKeyCreationTime;
    }

    public Date getActivationTime() {
        return activationTime;
    }

    public void setActivationTime(Date activationTime) {
        this.activationTime = activationTime;
    }

    public RegistrationType getRegistrationType() {
        return registrationType;
    }

    public void setRegistrationType(RegistrationType registrationType) {
        this.registrationType = registrationType;
    }

    public String getInstallationUserEmail() {
        return installationUserEmail;
    }

    public void setInstallationUserEmail(String installationUserEmail) {
        this.installationUserEmail = installationUserEmail;
    }

    public String getRegistrationUserEmail() {
        return registrationUserEmail;
    }

    public void setRegistrationUserEmail(String registrationUserEmail) {
        this.registrationUserEmail = registrationUserEmail;
    }

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    /**
     * Returns the stored map itself, not a copy, so entries the caller adds or removes change this
     * object directly.
     */
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Replaces the map reference as given; passing null makes getAdditionalProperties return null
     * afterward instead of the initial empty map.
     */
    public void setAdditionalProperties(Map<String, Object> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    public String getVerificationToken() {
        return verificationToken;
    }

    public void setVerificationToken(String verificationToken) {
        this.verificationToken = verificationToken;
    }
    
    public String getCountry() {
        return country;
    }
    
    public void setCountry(String country) {
        this.country = country;
    }
    
    public String getWsAdminEmail() {
        return wsAdminEmail;
    }
    
    public void setWsAdminEmail(String wsAdminEmail) {
        this.wsAdminEmail = wsAdminEmail;
    }

    /**
     * shadowOrgToken and shadowUser stay outside equals and hashCode, unlike wsOrgToken, so
     * changing either leaves equality and hash untouched.
     */
    public String getShadowOrgToken() {
        return shadowOrgToken;
    }

    public void setShadowOrgToken(String shadowOrgToken) {
        this.shadowOrgToken = shadowOrgToken;
    }

    public String getShadowUser() {
        return shadowUser;
    }

    public void setShadowUser(String shadowUser) {
        this.shadowUser = shadowUser;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    /**
     * These four overrides satisfy KeyRotatable; because neither date is in equals or hashCode,
     * stamping a rotation success or failure never changes how instances compare.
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
