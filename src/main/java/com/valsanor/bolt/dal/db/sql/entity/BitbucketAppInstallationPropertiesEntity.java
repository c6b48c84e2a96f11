/*
 * Maps one row of bolt_bitbucketAppInstallationProperties to a JPA entity holding the
 * installation's app, client, account and key values along with the ws token, service-user and
 * date columns. The entity is linked many-to-one to an eagerly loaded WssEnvPropertiesEntity. Its
 * join column is also exposed as a read-only Integer that is filled only on load, while writes go
 * through the association. Equality and hashing use the inherited state plus most of the columns,
 * and the other members are plain accessors.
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

	private static final long serialVersionUID = -4073999231627302969L;
	/**
	 * The association owns the wsEnvPropertiesId column: persisting this entity writes the id of
	 * the object held here, and loading it fetches that object at once.
	 */
	@ManyToOne(targetEntity = WssEnvPropertiesEntity.class, fetch = FetchType.EAGER)
	@JoinColumn(name = "wsEnvPropertiesId")
	private WssEnvPropertiesEntity wsEnvProperties;

	/**
	 * This has insertable and updatable set to false, so assigning this field alone never reaches
	 * the database; it mirrors the join column after a load.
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

	@Column(name = "lastRotatedAt")
	private Date lastRotatedAt;

	@Column(name = "lastRotatedFailedAt")
	private Date lastRotatedFailedAt;

	/**
	 * An instance of a different runtime class, including a subclass, is never equal, and
	 * super.equals must agree before the local fields are checked.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		BitbucketAppInstallationPropertiesEntity that = (BitbucketAppInstallationPropertiesEntity) o;
		// bbAccountId, bbAccountName and the linked object itself are not compared; the link takes
		// part only through wsEnvPropertiesId, so two rows that differ only in account id or name
		// are equal.
		return Objects.equals(bbClientId, that.bbClientId) && Objects.equals(bbAppKey, that.bbAppKey)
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

	@Override
	public int hashCode() {
		// This uses the same field set as equals plus the inherited hash, so equal objects always
		// hash alike; because the fields are mutable, setting any of them changes the hash of an
		// instance already stored in a hash set or used as a map key.
		return Objects.hash(super.hashCode(), bbAppKey, bbClientId, bbPublicKey, registrationStatus, wsEnvPropertiesId,
				wsOrgToken, wsServiceUserKey, wsServiceUserEmail, wsShadowOrgToken, wsShadowServiceUserKey,
				modifiedDate, removedDate, lastRotatedAt, lastRotatedFailedAt);
	}

	public WssEnvPropertiesEntity getWsEnvProperties() {
		return wsEnvProperties;
	}

	/**
	 * wsEnvPropertiesId is not updated here, so the id getter and equals keep using the old value
	 * until the row is reloaded.
	 */
	public void setWsEnvProperties(WssEnvPropertiesEntity wsEnvProperties) {
		this.wsEnvProperties = wsEnvProperties;
	}

	public Integer getWsEnvPropertiesId() {
		return wsEnvPropertiesId;
	}

	/**
	 * This attaches a new WssEnvPropertiesEntity that holds only the given id, which is what the
	 * join column will store on the next write; passing null still attaches such an object rather
	 * than removing the link.
	 */
	public void setWsEnvPropertiesId(Integer wsEnvPropertiesId) {
		this.wsEnvProperties = new WssEnvPropertiesEntity();
		wsEnvProperties.setId(wsEnvPropertiesId);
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

	/**
	 * Account id and name are outside equals and hashCode, so changing them leaves equality and
	 * the hash as they were.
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

	/**
	 * registrationStatus is compared in equals and hashed, so changing it changes equality and the
	 * hash.
	 */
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
		// Both rotation dates are compared in equals and hashed, so setting either one changes the
		// hash.
		this.lastRotatedFailedAt = lastRotatedFailedAt;
	}

}
