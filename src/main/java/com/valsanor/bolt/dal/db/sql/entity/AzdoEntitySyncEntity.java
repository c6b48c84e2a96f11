/*
 * A JPA entity adding two string columns, entityType and entityId, to AbstractEntity; equality and
 * hashing combine the superclass's result with both columns.
 */
package com.valsanor.bolt.dal.db.sql.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Objects;

/**
 * Marks an entity (by type and id) as being synced; the created date tells when the mark was set.
 */
@Entity(name = "AzdoEntitySync")
@Table(name = "bolt_azdoEntitySync")
public class AzdoEntitySyncEntity extends AbstractEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "entityType")
    private String entityType;

    @Column(name = "entityId")
    private String entityId;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass is never equal to this class, even
        // when its fields match.
        if (o == null || getClass() != o.getClass()) return false;
        // The superclass check runs first, so whatever AbstractEntity compares must also match
        // before the two columns are compared.
        if (!super.equals(o)) return false;
        AzdoEntitySyncEntity that = (AzdoEntitySyncEntity) o;
        return Objects.equals(entityType, that.entityType) && Objects.equals(entityId, that.entityId);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal entities hash alike.
        return Objects.hash(super.hashCode(), entityType, entityId);
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
