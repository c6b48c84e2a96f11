/*
 * Plain bean extending AbsModel, with hand-written getters and setters for all three fields.
 * entityType and entityId together name the entity, and createdDate records when syncing began.
 * The Date is stored and returned as the same mutable object, so a caller who changes it changes
 * this record.
 */
package com.valsanor.bolt.model.th;

import com.valsanor.bolt.model.AbsModel;

import java.util.Date;

/**
 * Marks an Azure DevOps entity (e.g. an integration) as being synced since createdDate.
 */
public class AzdoEntitySync extends AbsModel {

    private String entityType;
    private String entityId;
    private Date createdDate;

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

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
}
