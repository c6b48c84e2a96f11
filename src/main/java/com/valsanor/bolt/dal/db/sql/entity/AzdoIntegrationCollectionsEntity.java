/*
 * Maps one row of bolt_azdoIntegrationCollections. Each row names one collection by id and name
 * and points to its parent AzdoIntegrationPropertiesEntity through the azdoIntegrationId column.
 * The parent is fetched lazily, and a read-only Integer field mirrors the column so the parent id
 * can be read without loading the parent. setAzdoIntegrationId keeps the relation and the mirror
 * in step.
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

@Entity(name = "AzdoIntegrationCollections")
@Table(name = "bolt_azdoIntegrationCollections")
public class AzdoIntegrationCollectionsEntity extends AbstractEntity {

    private static final long serialVersionUID = -4073_96721_23473_02969L;

    /**
     * Lazy fetch: the parent is read only when first used through this reference. That first use
     * therefore needs the persistence context that loaded this entity to be still open.
     */
    @ManyToOne(targetEntity = AzdoIntegrationPropertiesEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "azdoIntegrationId")
    private AzdoIntegrationPropertiesEntity azdoIntegrationProperties;

    /**
     * JPA never writes this field; only the relation above decides the stored parent id.
     */
    @Column(name = "azdoIntegrationId", insertable = false, updatable = false)
    private Integer azdoIntegrationId;

    @Column(name = "azdoCollectionId")
    private String azdoCollectionId;

    @Column(name = "azdoCollectionName")
    private String azdoCollectionName;

    @Column(name = "removedDate")
    private Date removedDate;


    /**
     * Requires the same runtime class, a passing base class check, and equal parent id, collection
     * id, collection name and removedDate, with null matching null. The parent object itself is
     * never compared, so no lazy load happens here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AzdoIntegrationCollectionsEntity that = (AzdoIntegrationCollectionsEntity) o;
        return Objects.equals(azdoIntegrationId, that.azdoIntegrationId)
                && Objects.equals(azdoCollectionId, that.azdoCollectionId)
                && Objects.equals(azdoCollectionName, that.azdoCollectionName)
                && Objects.equals(removedDate, that.removedDate);
    }

    /**
     * Uses the base hash and the four fields equals compares, keeping equal instances' hashes
     * identical.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode()
                , azdoIntegrationId
                , azdoCollectionId
                , azdoCollectionName
                , removedDate
        );
    }

    public AzdoIntegrationPropertiesEntity getAzdoIntegrationProperties() {
        return azdoIntegrationProperties;
    }

    public void setAzdoIntegrationProperties(AzdoIntegrationPropertiesEntity azdoIntegrationProperties) {
        this.azdoIntegrationProperties = azdoIntegrationProperties;
    }

    public Integer getAzdoIntegrationId() {
        return azdoIntegrationId;
    }

    /**
     * Swaps in a new parent stub carrying only this id, so the next flush stores it. For example,
     * setAzdoIntegrationId(3) makes both getAzdoIntegrationProperties().getId() and
     * getAzdoIntegrationId() return 3. Null also yields a non-null stub.
     */
    public void setAzdoIntegrationId(Integer azdoIntegrationId) {
        this.azdoIntegrationProperties = new AzdoIntegrationPropertiesEntity();
        this.azdoIntegrationProperties.setId(azdoIntegrationId);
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

    public Date getRemovedDate() {
        return removedDate;
    }

    public void setRemovedDate(Date removedDate) {
        this.removedDate = removedDate;
    }
}
