/*
 * Maps one row of bolt_azdoIntegrationProperties to a JPA entity. The entity links to a
 * WssEnvPropertiesEntity and holds an Azdo user id, org and shadow tokens, service-user key and
 * email, and three dates. The join column wsEnvPropertiesId is mapped twice: the eager relation
 * writes it, and a read-only Integer field mirrors it. setWsEnvPropertiesId keeps both mappings in
 * step by installing an id-only stub. Equality and hashing use the base class result plus the
 * scalar fields, never the related object itself.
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

@Entity(name = "AzdoIntegrationProperties")
@Table(name = "bolt_azdoIntegrationProperties")
public class AzdoIntegrationPropertiesEntity extends AbstractEntity {

    /**
     * Fixed version for Java serialization; changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = -4073_99923_16273_02969L;

    /**
     * Owning side of the link: the stored wsEnvPropertiesId comes from this object's id, and the
     * referenced row is loaded together with this entity.
     */
    @ManyToOne(targetEntity = WssEnvPropertiesEntity.class, fetch = FetchType.EAGER)
    @JoinColumn(name = "wsEnvPropertiesId")
    private WssEnvPropertiesEntity wsEnvProperties;

    /**
     * Mirror of the same column with insertable and updatable false, so JPA never writes it from
     * here and only the relation decides the stored value.
     */
    @Column(name = "wsEnvPropertiesId", insertable = false, updatable = false)
    private Integer wsEnvPropertiesId;

    @Column(name = "azdoUserId")
    private String azdoUserId;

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

    @Column(name = "personalAccessTokenRemovedDate")
    private Date personalAccessTokenRemovedDate;

    /**
     * Only an instance of exactly the same runtime class can match, and the base class check must
     * pass first. All ten non-relation fields must then be equal, with null matching null. The
     * linked WssEnvPropertiesEntity counts only through wsEnvPropertiesId.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AzdoIntegrationPropertiesEntity that = (AzdoIntegrationPropertiesEntity) o;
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
                ;
    }

    /**
     * Combines the base hash with the same ten fields that equals compares, so equal instances
     * hash alike. Changing any of them after the entity is put into a hash set or used as a map
     * key changes its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode()
                , azdoUserId
                , wsEnvPropertiesId
                , wsOrgToken
                , wsServiceUserKey
                , wsServiceUserEmail
                , wsShadowOrgToken
                , wsShadowServiceUserKey
                , modifiedDate
                , removedDate
                , personalAccessTokenRemovedDate
        );
    }

    public WssEnvPropertiesEntity getWsEnvProperties() {
        return wsEnvProperties;
    }

    /**
     * Replaces only the relation, so wsEnvPropertiesId, and with it equals and hashCode, still
     * holds the old id until the entity is loaded again.
     */
    public void setWsEnvProperties(WssEnvPropertiesEntity wsEnvProperties) {
        this.wsEnvProperties = wsEnvProperties;
    }

    public Integer getWsEnvPropertiesId() {
        return wsEnvPropertiesId;
    }

    /**
     * Builds a new stub holding just the id, so the next flush writes that id. For example,
     * setWsEnvPropertiesId(7) makes both getWsEnvProperties().getId() and getWsEnvPropertiesId()
     * return 7. A stub is created even for null, so the relation is non-null afterwards.
     */
    public void setWsEnvPropertiesId(Integer wsEnvPropertiesId) {
        this.wsEnvProperties = new WssEnvPropertiesEntity();
        this.wsEnvProperties.setId(wsEnvPropertiesId);
        this.wsEnvPropertiesId = wsEnvPropertiesId;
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
}
