/*
 * Holds the stored settings for one azdo integration: the ws environment it links to, the azdo
 * user id, org and service-user credentials for a primary and a shadow account, and lifecycle
 * dates. Every getter and setter reads or writes its field directly with no checks, so null is
 * accepted anywhere. equals and hashCode first defer to AbsModel and then use one shared set of
 * fields. wsEnvUrl, wsEnvUniqueIdentifier and createdDate are left out of both, so two records
 * that differ only there compare equal.
 */
package com.valsanor.bolt.model.th;

import com.valsanor.bolt.model.AbsModel;

import java.util.Date;
import java.util.Objects;

public class AzdoIntegrationProperties extends AbsModel {

  /**
   * Boxed Integer, so an unset id stays null instead of 0; Objects.equals treats two nulls as
   * equal.
   */
  private Integer wsEnvPropertiesId;
  private String wsEnvUrl;
  private String wsEnvUniqueIdentifier;
  private String azdoUserId;
  private String wsOrgToken;
  private String wsServiceUserKey;
  private String wsServiceUserEmail;
  private String wsShadowOrgToken;
  private String wsShadowServiceUserKey;
  /**
   * Stored but outside equality, so reloading a record with a different creation time does not
   * change whether it equals another.
   */
  private Date createdDate;
  private Date modifiedDate;
  private Date removedDate;
  /**
   * Kept apart from removedDate and set independently of it; both take part in equals and
   * hashCode.
   */
  private Date personalAccessTokenRemovedDate;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means an instance of a subclass never equals
    // one of this class, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // AbsModel's own fields must match before any field here is looked at.
    if (!super.equals(o)) {
      return false;
    }
    AzdoIntegrationProperties that = (AzdoIntegrationProperties) o;
    return Objects.equals(azdoUserId, that.azdoUserId) &&
        Objects.equals(wsEnvPropertiesId, that.wsEnvPropertiesId) &&
        Objects.equals(wsOrgToken, that.wsOrgToken) &&
        Objects.equals(wsServiceUserKey, that.wsServiceUserKey) &&
        Objects.equals(wsServiceUserEmail, that.wsServiceUserEmail) &&
        Objects.equals(wsShadowOrgToken, that.wsShadowOrgToken) &&
        Objects.equals(wsShadowServiceUserKey, that.wsShadowServiceUserKey) &&
        Objects.equals(modifiedDate, that.modifiedDate) &&
        Objects.equals(removedDate, that.removedDate) &&
        Objects.equals(personalAccessTokenRemovedDate, that.personalAccessTokenRemovedDate);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, plus the parent hash, so the two methods stay in
    // step; a field added to one method must be added to the other. Because all these fields have
    // setters, changing one after the record is placed in a hash-based collection changes its
    // hash.
    return Objects.hash(super.hashCode(), azdoUserId, wsEnvPropertiesId, wsOrgToken,
        wsServiceUserKey,
        wsServiceUserEmail, wsShadowOrgToken, wsShadowServiceUserKey, modifiedDate, removedDate,
        personalAccessTokenRemovedDate);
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

}
