/*
 * Maps one row of bolt_azdoIntegrationProperties to a JPA entity that is linked many-to-one to a
 * WssEnvPropertiesEntity, which is loaded eagerly with it. The join column wsEnvPropertiesId is
 * mapped twice. The association writes the column, and a read-only Integer field reflects the
 * stored value so callers can read the id without going through the related object. Equality and
 * hashing cover the inherited state plus a fixed subset of the columns. The other members are
 * plain accessors with no checks.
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

	private static final long serialVersionUID = -4073999231627302969L;

	/**
	 * This is the owning side of the link: inserts and updates take the join column from this
	 * object's id, and the EAGER fetch loads it together with this entity.
	 */
	@ManyToOne(targetEntity = WssEnvPropertiesEntity.class, fetch = FetchType.EAGER)
	@JoinColumn(name = "wsEnvPropertiesId")
	private WssEnvPropertiesEntity wsEnvProperties;

	/**
	 * This maps the same column as the join above but is neither insertable nor updatable, so JPA
	 * never writes from this field; it only holds what was read at load time.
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

	@Column(name = "authType")
	private String authType;

	@Column(name = "oauthLastRefreshedAt")
	private Date oauthLastRefreshedAt;

	@Column(name = "lastRotatedAt")
	private Date lastRotatedAt;

	@Column(name = "lastRotatedFailedAt")
	private Date lastRotatedFailedAt;

	/**
	 * Only an object of exactly this runtime class can be equal, never a subclass instance, and
	 * the inherited state must match through super.equals before any local field is compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		AzdoIntegrationPropertiesEntity that = (AzdoIntegrationPropertiesEntity) o;
		// This compares the linked id rather than the linked object, and it leaves out authType
		// and oauthLastRefreshedAt, so two rows that differ only in those count as equal.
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

	@Override
	public int hashCode() {
		// This hashes the same fields that equals compares, plus the inherited hash, so the two
		// stay consistent; since every field here has a setter, changing one alters the hash of an
		// instance already held in a hash-based collection.
		return Objects.hash(super.hashCode(), azdoUserId, wsEnvPropertiesId, wsOrgToken, wsServiceUserKey,
				wsServiceUserEmail, wsShadowOrgToken, wsShadowServiceUserKey, modifiedDate, removedDate,
				personalAccessTokenRemovedDate, lastRotatedAt, lastRotatedFailedAt);
	}

	public WssEnvPropertiesEntity getWsEnvProperties() {
		return wsEnvProperties;
	}

	/**
	 * This leaves wsEnvPropertiesId untouched, so getWsEnvPropertiesId keeps returning the earlier
	 * value until the entity is read back from the database.
	 */
	public void setWsEnvProperties(WssEnvPropertiesEntity wsEnvProperties) {
		this.wsEnvProperties = wsEnvProperties;
	}

	public Integer getWsEnvPropertiesId() {
		return wsEnvPropertiesId;
	}

	/**
	 * This swaps the link for a new WssEnvPropertiesEntity that carries only this id, so the next
	 * write stores the id through the join column; a null argument still attaches a fresh object,
	 * given null as its id, rather than clearing the link.
	 */
	public void setWsEnvPropertiesId(Integer wsEnvPropertiesId) {
		this.wsEnvProperties = new WssEnvPropertiesEntity();
		wsEnvProperties.setId(wsEnvPropertiesId);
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

	/**
	 * @return the lastRotatedAt
	 */
	public Date getLastRotatedAt() {
		return lastRotatedAt;
	}

	/**
	 * @param lastRotatedAt the lastRotatedAt to set
	 */
	public void setLastRotatedAt(Date lastRotatedAt) {
		this.lastRotatedAt = lastRotatedAt;
	}

	/**
	 * @return the lastRotatedFailedAt
	 */
	public Date getLastRotatedFailedAt() {
		return lastRotatedFailedAt;
	}

	/**
	 * @param lastRotatedFailedAt the lastRotatedFailedAt to set
	 */
	public void setLastRotatedFailedAt(Date lastRotatedFailedAt) {
		this.lastRotatedFailedAt = lastRotatedFailedAt;
	}

	/**
	 * authType and oauthLastRefreshedAt play no part in equals or hashCode, so setting them never
	 * changes equality.
	 */
	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public Date getOauthLastRefreshedAt() {
		return oauthLastRefreshedAt;
	}

	public void setOauthLastRefreshedAt(Date oauthLastRefreshedAt) {
		this.oauthLastRefreshedAt = oauthLastRefreshedAt;
	}

}
