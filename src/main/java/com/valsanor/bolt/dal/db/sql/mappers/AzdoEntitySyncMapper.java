/*
 * Copies the creation date, entity id and entity type between the AzdoEntitySync model and its
 * database entity, in both directions.
 */
package com.valsanor.bolt.dal.db.sql.mappers;

import com.valsanor.bolt.dal.db.sql.entity.AzdoEntitySyncEntity;
import com.valsanor.bolt.model.th.AzdoEntitySync;

public class AzdoEntitySyncMapper extends EntityModelMapper<AzdoEntitySync, AzdoEntitySyncEntity> {
    @Override
    protected AzdoEntitySyncEntity convertToEntity(AzdoEntitySync model) {
        // A null input yields null, and EntityModelMapper.getEntity checks for that before it
        // reads the model's id.
        if(model == null)
            return null;

        // The row id is not copied here; the base class parses it into the entity after this
        // method returns.
        AzdoEntitySyncEntity entity = new AzdoEntitySyncEntity();
        entity.setCreatedDate(model.getCreatedDate());
        entity.setEntityId(model.getEntityId());
        entity.setEntityType(model.getEntityType());
        return entity;
    }

    @Override
    protected AzdoEntitySync convertToModel(AzdoEntitySyncEntity entity) {
        if(entity == null)
            return null;

        AzdoEntitySync model = new AzdoEntitySync();
        model.setCreatedDate(entity.getCreatedDate());
        model.setEntityId(entity.getEntityId());
        model.setEntityType(entity.getEntityType());
        return model;
    }
}
