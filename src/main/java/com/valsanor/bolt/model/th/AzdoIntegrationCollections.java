/*
 * Records one azdo collection tied to the integration named by azdoIntegrationId, with the
 * collection's id and name plus creation and removal dates. equals and hashCode combine the
 * AbsModel result with the integration id, collection id, name and removedDate, leaving
 * createdDate out of both.
 */
package com.valsanor.bolt.model.th;

import com.valsanor.bolt.model.AbsModel;

import java.util.Date;
import java.util.Objects;

public class AzdoIntegrationCollections extends AbsModel {

  private Integer azdoIntegrationId;
  private String azdoCollectionId;
  private String azdoCollectionName;
  private Date createdDate;
  /**
   * Part of equality, so a record no longer equals its earlier copy once removedDate is set.
   */
  private Date removedDate;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass check means subclasses never compare equal to this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    AzdoIntegrationCollections that = (AzdoIntegrationCollections) o;
    return Objects.equals(azdoIntegrationId, that.azdoIntegrationId)
        && Objects.equals(azdoCollectionId, that.azdoCollectionId)
        && Objects.equals(azdoCollectionName, that.azdoCollectionName)
        && Objects.equals(removedDate, that.removedDate);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields equals compares, on top of the parent hash; a null field hashes
    // as 0.
    return Objects.hash(super.hashCode(), azdoIntegrationId, azdoCollectionId, azdoCollectionName,
        removedDate);
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  public Date getRemovedDate() {
    return removedDate;
  }

  public void setRemovedDate(Date removedDate) {
    this.removedDate = removedDate;
  }

  public Integer getAzdoIntegrationId() {
    return azdoIntegrationId;
  }

  public void setAzdoIntegrationId(Integer azdoIntegrationId) {
    this.azdoIntegrationId = azdoIntegrationId;
  }

  public String getAzdoCollectionId() {
    return azdoCollectionId;
  }

  public void setAzdoCollectionId(String azdoCollectionId) {
    this.azdoCollectionId = azdoCollectionId;
  }

  public String getAzdoCollectionName() {
    return azdoCollectionName;
  }

  public void setAzdoCollectionName(String azdoCollectionName) {
    this.azdoCollectionName = azdoCollectionName;
  }

}
