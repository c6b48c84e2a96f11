/*
 * Holds one bb app installation record: the ws environment it belongs to, the bb app key, client,
 * account and public key, a RegistrationStatus, primary and shadow org and service-user
 * credentials, and lifecycle dates. Each field has a plain getter and setter with no validation.
 * equals and hashCode first defer to AbsModel and then use the same subset of fields, so the two
 * stay in step. wsEnvUrl, wsEnvUniqueIdentifier, bbAccountId, bbAccountName and createdDate are
 * not part of either.
 */
package com.valsanor.bolt.model.th;

import com.valsanor.bolt.model.AbsModel;

import java.util.Date;
import java.util.Objects;

public class BitbucketAppInstallationProperties extends AbsModel {

  /**
   * An Integer here, while the GitHub installation record keeps the same-named id as a String, so
   * values cannot be compared across the two types without conversion.
   */
  private Integer wsEnvPropertiesId;
  private String wsEnvUrl;
  private String wsEnvUniqueIdentifier;
  private String bbAppKey;
  private String bbClientId;
  /**
   * bbAccountId and bbAccountName are ignored by equals and hashCode, so two records naming
   * different accounts but otherwise equal compare equal.
   */
  private String bbAccountId;
  private String bbAccountName;
  private String bbPublicKey;
  /**
   * Has no default, unlike the GitHub record which starts at OTHER, so it is null until
   * setRegistrationStatus is called; Objects.equals then treats two nulls as a match.
   */
  private RegistrationStatus registrationStatus;
  private String wsOrgToken;
  private String wsServiceUserKey;
  private String wsServiceUserEmail;
  private String wsShadowOrgToken;
  private String wsShadowServiceUserKey;
  private Date createdDate;
  private Date modifiedDate;
  private Date removedDate;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass rather than instanceof keeps a subclass instance from ever equaling one of this
    // class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Parent fields must match before any local field is compared.
    if (!super.equals(o)) {
      return false;
    }
    BitbucketAppInstallationProperties that = (BitbucketAppInstallationProperties) o;
    // Stops at the first differing field; the order only affects how much work is done, not the
    // result.
    return Objects.equals(bbClientId, that.bbClientId) &&
        Objects.equals(bbAppKey, that.bbAppKey) &&
        Objects.equals(bbPublicKey, that.bbPublicKey) &&
        Objects.equals(registrationStatus, that.registrationStatus) &&
        Objects.equals(wsEnvPropertiesId, that.wsEnvPropertiesId) &&
        Objects.equals(wsOrgToken, that.wsOrgToken) &&
        Objects.equals(wsServiceUserKey, that.wsServiceUserKey) &&
        Objects.equals(wsServiceUserEmail, that.wsServiceUserEmail) &&
        Objects.equals(wsShadowOrgToken, that.wsShadowOrgToken) &&
        Objects.equals(wsShadowServiceUserKey, that.wsShadowServiceUserKey) &&
        Objects.equals(modifiedDate, that.modifiedDate) &&
        Objects.equals(removedDate, that.removedDate);
  }

  @Override
  public int hashCode() {
    // Lists the fields in a different order from equals, which does not matter for consistency
    // because only the set must match, but reordering them here changes the hash values produced
    // and so how hash-based collections spread these records.
    return Objects.hash(super.hashCode(), bbAppKey, bbClientId, bbPublicKey, registrationStatus,
        wsEnvPropertiesId, wsOrgToken,
        wsServiceUserKey, wsServiceUserEmail, wsShadowOrgToken, wsShadowServiceUserKey, modifiedDate,
        removedDate);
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
}
