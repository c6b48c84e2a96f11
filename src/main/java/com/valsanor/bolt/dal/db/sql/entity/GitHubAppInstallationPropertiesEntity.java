/*
 * Maps one row of bolt_gitHubAppInstallationProperties to a JPA entity. The row holds an
 * installation's identifiers, registration state, contact addresses, timestamps and free-form
 * text. It links to a GitHubAppPrivateKeyEntity and a WssEnvPropertiesEntity through lazily
 * fetched many-to-one relations. Each of those foreign keys is also kept as a read-only Integer
 * field mapped to the same column. Only the relation writes the key column, so the id setters
 * build a placeholder related entity that carries just the id. equals and hashCode combine the
 * superclass result with the related entities and most mapped fields.
 */
package com.valsanor.bolt.dal.db.sql.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.Objects;

/**
 * JPQL queries refer to this type as GitHubAppInstallationProperties, while its rows live in the
 * table named on the next line.
 */
@Entity(name = "GitHubAppInstallationProperties")
@Table(name = "bolt_gitHubAppInstallationProperties")
public class GitHubAppInstallationPropertiesEntity extends AbstractEntity {

    private static final long serialVersionUID = -4095985881627302969L;

    /**
     * This relation is the writable mapping of the gitHubPrivateKeyId column, so the value stored
     * on insert or update is the id of the object held here. With LAZY fetch the provider may put
     * off loading the key row until the field is used.
     */
    @ManyToOne(targetEntity = GitHubAppPrivateKeyEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "gitHubPrivateKeyId")
    private GitHubAppPrivateKeyEntity gitHubPrivateKey;

    /**
     * Mirrors the same column as the relation above. A column mapped twice may be writable through
     * only one mapping, so assigning this field alone never changes the stored key.
     */
    @Column(name = "gitHubPrivateKeyId", insertable = false, updatable = false)
    private Integer gitHubPrivateKeyId;

    /**
     * Follows the same pattern as the private key: this relation writes wsEnvPropertiesId, and the
     * Integer below only reads it.
     */
    @ManyToOne(targetEntity = WssEnvPropertiesEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "wsEnvPropertiesId")
    private WssEnvPropertiesEntity wsEnvProperties;

    @Column(name = "wsEnvPropertiesId", insertable = false, updatable = false)
    private Integer wsEnvPropertiesId;

    @Column(name = "registrationStatus")
    private String registrationStatus;

    @Column(name = "registrationType")
    private String registrationType;

    @Column(name = "secretName")
    private String secretName;

    @Column(name = "gitHubAppId")
    private String gitHubAppId;

    @Column(name = "wsGitHubAppId")
    private String wsGitHubAppId;

    @Column(name = "ghInstallationId")
    private String ghInstallationId;

    @Column(name = "scmAccountId")
    private String scmAccountId;

    @Column(name = "wsOrgToken")
    private String wsOrgToken;

    @Column(name = "licenseKeyCreationTime")
    private Date licenseKeyCreationTime;

    @Column(name = "activationTime")
    private Date activationTime;

    @Column(name = "lastAccessDate")
    private Date lastAccessDate;

    @Column(name = "installationUserEmail")
    private String installationUserEmail;

    @Column(name = "registrationUserEmail")
    private String registrationUserEmail;

    @Column(name = "wsAdminEmail")
    private String wsAdminEmail;

    @Lob
    @Column(name = "additionalProperties", columnDefinition = "LONGTEXT")
    private String additionalProperties;

    @Column(name = "verificationToken")
    private String verificationToken;

    @Column(name = "country")
    private String country;

    @Column(name = "userIp")
    private String userIp;

    @Column(name = "shadowOrgToken")
    private String shadowOrgToken;

    @Column(name = "shadowUser")
    private String shadowUser;
    
    @Column(name = "lastSyncTime")
    private Date lastSyncTime;

    /**
     * This field and lastRotatedFailedAt are left out of equals and hashCode. Setting either one
     * therefore keeps the hash of an object already stored in a hash-based collection unchanged.
     */
    @Column(name = "lastRotatedAt")
    private Date lastRotatedAt;

    @Column(name = "lastRotatedFailedAt")
    private Date lastRotatedFailedAt;
    
    

    /**
     * The persistence provider needs a no-argument constructor to instantiate loaded rows. Every
     * field starts out null.
     */
    public GitHubAppInstallationPropertiesEntity() {
        
    }
    
    /**
     * Two objects are equal only when they have the same runtime class, the superclass check
     * passes, and each compared field matches by Objects.equals, where two nulls count as equal.
     * Related entities are compared with their own equals, which for the private key compares its
     * columns. An id-only placeholder from setGitHubPrivateKeyId therefore differs from a loaded
     * key that has any column set. Rows that differ only in lastRotatedAt or lastRotatedFailedAt
     * compare equal.
     */
    @Override
    public boolean equals( Object o ) {
        if( this == o )
            return true;
        if( o == null || getClass() != o.getClass() )
            return false;
        if( !super.equals( o ) )
            return false;
        GitHubAppInstallationPropertiesEntity that = (GitHubAppInstallationPropertiesEntity) o;
        return Objects.equals( gitHubPrivateKey,that.gitHubPrivateKey ) &&
                Objects.equals( gitHubPrivateKeyId,that.gitHubPrivateKeyId ) &&
                Objects.equals( wsEnvProperties,that.wsEnvProperties ) &&
                Objects.equals( wsEnvPropertiesId,that.wsEnvPropertiesId ) &&
                Objects.equals( registrationStatus,that.registrationStatus ) &&
                Objects.equals( registrationType,that.registrationType ) &&
                Objects.equals( secretName,that.secretName ) &&
                Objects.equals( gitHubAppId,that.gitHubAppId ) &&
                Objects.equals( wsGitHubAppId,that.wsGitHubAppId ) &&
                Objects.equals( ghInstallationId,that.ghInstallationId ) &&
                Objects.equals( scmAccountId,that.scmAccountId ) &&
                Objects.equals( wsOrgToken,that.wsOrgToken ) &&
                Objects.equals( licenseKeyCreationTime,that.licenseKeyCreationTime ) &&
                Objects.equals( activationTime,that.activationTime ) &&
                Objects.equals( lastAccessDate,that.lastAccessDate ) &&
                Objects.equals( installationUserEmail,that.installationUserEmail ) &&
                Objects.equals( registrationUserEmail,that.registrationUserEmail ) &&
                Objects.equals( wsAdminEmail,that.wsAdminEmail ) &&
                Objects.equals( additionalProperties, that.additionalProperties ) &&
                Objects.equals( verificationToken, that.verificationToken ) &&
                Objects.equals( country, that.country ) &&
                Objects.equals( userIp, that.userIp ) &&
                Objects.equals( shadowOrgToken, that.shadowOrgToken ) &&
                Objects.equals( shadowUser, that.shadowUser ) &&
                Objects.equals( lastSyncTime, that.lastSyncTime);
    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash plus the same fields that equals compares, so equal objects
        // hash alike. The related entities contribute their own hashCode, so editing a linked
        // key's columns also changes this object's hash.
        return Objects.hash( super.hashCode(),gitHubPrivateKey,gitHubPrivateKeyId,wsEnvProperties,wsEnvPropertiesId,
                registrationStatus,registrationType,secretName,gitHubAppId,wsGitHubAppId,ghInstallationId,scmAccountId,
                wsOrgToken,licenseKeyCreationTime,activationTime,lastAccessDate,
                installationUserEmail,registrationUserEmail,wsAdminEmail, additionalProperties, 
                verificationToken, country, userIp, shadowOrgToken, shadowUser, lastSyncTime);
    }

    /**
     * Returns the mirrored column value, meaning the value loaded from the row or the one last
     * passed to setGitHubPrivateKeyId. After setGitHubPrivateKey it can disagree with the id of
     * the object that getGitHubPrivateKey returns.
     */
    public Integer getGitHubPrivateKeyId() {
        return gitHubPrivateKeyId;
    }

    public void setGitHubPrivateKeyId(Integer gitHubPrivateKeyId) {
        // Replaces the relation with a new placeholder instead of changing the old related object,
        // so the join column takes its value from this id. Passing null still creates a
        // placeholder; it does not clear the relation.
        this.gitHubPrivateKey = new GitHubAppPrivateKeyEntity();
        this.gitHubPrivateKey.setId(gitHubPrivateKeyId);
        this.gitHubPrivateKeyId = gitHubPrivateKeyId;
    }

    public WssEnvPropertiesEntity getWsEnvProperties() {
        return wsEnvProperties;
    }

    /**
     * Changes only the relation: wsEnvPropertiesId keeps its old in-memory value until the row is
     * reloaded, because nothing here copies the new object's id into it.
     */
    public void setWsEnvProperties(WssEnvPropertiesEntity wsEnvProperties) {
        this.wsEnvProperties = wsEnvProperties;
    }

    public Integer getWsEnvPropertiesId() {
        return wsEnvPropertiesId;
    }

    /**
     * Uses the same placeholder approach as setGitHubPrivateKeyId, here for the environment
     * relation, and keeps the mirror field in step with it.
     */
    public void setWsEnvPropertiesId(Integer wsEnvPropertiesId) {
        this.wsEnvProperties = new WssEnvPropertiesEntity();
        this.wsEnvProperties.setId(wsEnvPropertiesId);
        this.wsEnvPropertiesId = wsEnvPropertiesId;
    }

    public String getSecretName() {
        return secretName;
    }

    public void setSecretName(String secretName) {
        this.secretName = secretName;
    }

    public String getGitHubAppId() {
        return gitHubAppId;
    }

    public void setGitHubAppId(String gitHubAppId) {
        this.gitHubAppId = gitHubAppId;
    }

    public String getWsGitHubAppId() {
        return wsGitHubAppId;
    }

    public void setWsGitHubAppId(String wsGitHubAppId) {
        this.wsGitHubAppId = wsGitHubAppId;
    }

    public String getGhInstallationId() {
        return ghInstallationId;
    }

    public void setGhInstallationId(String ghInstallationId) {
        this.ghInstallationId = ghInstallationId;
    }

    public String getScmAccountId() {
        return scmAccountId;
    }

    public void setScmAccountId(String scmAccountId) {
        this.scmAccountId = scmAccountId;
    }

    public Date getLastAccessDate() {
        return lastAccessDate;
    }

    public void setLastAccessDate(Date lastAccessDate) {
        this.lastAccessDate = lastAccessDate;
    }

    public String getWsOrgToken() {
        return wsOrgToken;
    }

    public void setWsOrgToken(String wssOrganizationId) {
        this.wsOrgToken = wssOrganizationId;
    }

    public Date getLicenseKeyCreationTime() {
        return licenseKeyCreationTime;
    }

    public void setLicenseKeyCreationTime(Date licenseKeyCreationTime) {
        this.licenseKeyCreationTime = licenseKeyCreationTime;
    }

    public Date getActivationTime() {
        return activationTime;
    }

    public void setActivationTime(Date activationTime) {
        this.activationTime = activationTime;
    }

    public String getRegistrationType() {
        return registrationType;
    }

    public void setRegistrationType(String registrationType) {
        this.registrationType = registrationType;
    }

    public GitHubAppPrivateKeyEntity getGitHubPrivateKey() {
        return gitHubPrivateKey;
    }

    /**
     * Like setWsEnvProperties, this changes only the relation and leaves gitHubPrivateKeyId as it
     * was.
     */
    public void setGitHubPrivateKey( GitHubAppPrivateKeyEntity gitHubPrivateKey ) {
        this.gitHubPrivateKey = gitHubPrivateKey;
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

    public String getWsAdminEmail() {
        return wsAdminEmail;
    }

    public void setWsAdminEmail(String wsAdminEmail) {
        this.wsAdminEmail = wsAdminEmail;
    }

    public String getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperties(String additionalProperties) {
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

    public String getRegistrationStatus() {
        return registrationStatus;
    }

    public void setRegistrationStatus(String registrationStatus) {
        this.registrationStatus = registrationStatus;
    }

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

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

    /**
     * Unlike the two rotation timestamps below, this field takes part in equals and hashCode.
     * Updating it changes the object's hash.
     */
    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public Date getLastRotatedAt() {
        return lastRotatedAt;
    }

    public void setLastRotatedAt(Date lastRotatedAt) {
        this.lastRotatedAt = lastRotatedAt;
    }

    public Date getLastRotatedFailedAt() {
        return lastRotatedFailedAt;
    }

    public void setLastRotatedFailedAt(Date lastRotatedFailedAt) {
        this.lastRotatedFailedAt = lastRotatedFailedAt;
    }

}
