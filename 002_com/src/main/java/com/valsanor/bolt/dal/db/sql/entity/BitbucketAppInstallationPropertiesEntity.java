/*
 * Maps one row of bolt_bitbucketAppInstallationProperties to a JPA entity. The entity links to a
 * WssEnvPropertiesEntity and holds app key, client id, account id and name, public key,
 * registration status, org and shadow tokens, service-user key and email, and two dates. As in the
 * Azdo properties entity, the wsEnvPropertiesId column is written through the eager relation and
 * mirrored by a read-only Integer field, which setWsEnvPropertiesId refreshes together with an
 * id-only stub. bbAccountId and bbAccountName are left out of equality and hashing.
 */
package com.valsanor.bolt.dal.db.sql.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.Objects;

@Entity(name = "BitbucketAppInstallationProperties")
@Table(name = "bolt_bitbucketAppInstallationProperties")
public class BitbucketAppInstallationPropertiesEntity extends AbstractEntity {

    /**
     * Version for Java serialization; instances serialized with another value will not
     * deserialize.
     */
    private static final long serialVersionUID = -4073_99923_16273_02969L;


    /**
     * Eager fetch loads the linked WssEnvPropertiesEntity in the same read as this entity. The
     * foreign key value stored on save is taken from that object's id.
     */
    @ManyToOne(targetEntity = WssEnvPropertiesEntity.class, fetch = FetchType.EAGER)
    @JoinColumn(name = "wsEnvPropertiesId")
    private WssEnvPropertiesEntity wsEnvProperties;

    /**
     * JPA never inserts or updates this field; it only reflects the column after a load or after
     * setWsEnvPropertiesId.
     */
    @Column(name = "wsEnvPropertiesId", insertable = false, updatable = false)
    private Integer wsEnvPropertiesId;

    @Column(name = "bbAppKey")
    private String bbAppKey;

    @Column(name = "bbClientId")
    private String bbClientId;

    @Column(name = "bbAccountId")
    private String bbAccountId;

    @Column(name = "bbAccountName")
    private String bbAccountName;

    @Column(name = "bbPublicKey")
    private String bbPublicKey;

    /**
     * Kept as plain text, and nothing in this class limits which values it may take.
     */
    @Column(name = "registrationStatus")
    private String registrationStatus;

    @Column(name = "wsOrgToken")
    private String wsOrgToken;

    @Column(name = "wsServiceUserKey")
    private String wsServiceUserKey;

    @Column(name = "wsServiceUserEmail")
    private String wsServiceUserEmail;

    @Column(name = "wsShadowOrgToken")
    private String wsShadowOrgToken;

    @Column(name = "wsShadowServiceUserKey")
    private String wsShadowServiceUserKey;


    @Column(name = "modifiedDate")
    private Date modifiedDate;

    @Column(name = "removedDate")
    private Date removedDate;


    /**
     * A match needs the exact same runtime class, a passing base class check, and equal values,
     * null matching null, in twelve fields. bbAccountId and bbAccountName are skipped, so two
     * instances that differ only there compare equal. The related object counts only through
     * wsEnvPropertiesId.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        BitbucketAppInstallationPropertiesEntity that = (BitbucketAppInstallationPropertiesEntity) o;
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
                && Objects.equals(removedDate, that.removedDate);
    }

    /**
     * Hashes the base value with the same twelve fields that equals compares, in a different
     * order. Equal instances therefore hash alike, and bbAccountId and bbAccountName never affect
     * the result. Setting a hashed field while the entity sits in a hash set moves its bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode()
                , bbAppKey
                , bbClientId
                , bbPublicKey
                , registrationStatus
                , wsEnvPropertiesId
                , wsOrgToken
                , wsServiceUserKey
                , wsServiceUserEmail
                , wsShadowOrgToken
                , wsShadowServiceUserKey
                , modifiedDate
                , removedDate
        );
    }

    public WssEnvPropertiesEntity getWsEnvProperties() {
        return wsEnvProperties;
    }

    /**
     * Sets only the relation; getWsEnvPropertiesId keeps returning the previous id until a reload.
     */
    public void setWsEnvProperties(WssEnvPropertiesEntity wsEnvProperties) {
        this.wsEnvProperties = wsEnvProperties;
    }

    public Integer getWsEnvPropertiesId() {
        return wsEnvPropertiesId;
    }

    /**
     * Creates a fresh stub entity with only this id, so on flush the join column receives it. For
     * example, passing 12 makes both the stub's id and the mirror field 12, and any previously
     * loaded WssEnvPropertiesEntity is dropped from this entity. Null still yields a non-null
     * stub.
     */
    public void setWsEnvPropertiesId(Integer wsEnvPropertiesId) {
        this.wsEnvProperties = new WssEnvPropertiesEntity();
        this.wsEnvProperties.setId(wsEnvPropertiesId);
        this.wsEnvPropertiesId = wsEnvPropertiesId;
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

    public void setBbAccountId(String bbAccountId) {
        this.bbAccountId = bbAccountId;
    }

    public String getBbAccountName() {
        return bbAccountName;
    }

    public void setBbAccountName(String bbAccountName) {
        this.bbAccountName = bbAccountName;
    }

    public String getBbAppKey() {
        return bbAppKey;
    }

    public void setBbAppKey(String bbAppKey) {
        this.bbAppKey = bbAppKey;
    }

    public String getBbPublicKey() {
        return bbPublicKey;
    }

    public void setBbPublicKey(String bbPublicKey) {
        this.bbPublicKey = bbPublicKey;
    }

    public String getRegistrationStatus() {
        return registrationStatus;
    }

    public void setRegistrationStatus(String registrationStatus) {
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
}
