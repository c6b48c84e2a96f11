/*
 * Copies the link between an Azdo integration and a collection between model and entity, in both
 * directions. The link carries the integration id, collection id and name, and the created and
 * removed dates.
 */
package com.valsanor.bolt.dal.db.sql.mappers;

import com.valsanor.bolt.dal.db.sql.entity.AzdoIntegrationCollectionsEntity;
import com.valsanor.bolt.model.th.AzdoIntegrationCollections;

public class AzdoIntegrationCollectionsMapper extends EntityModelMapper<AzdoIntegrationCollections, AzdoIntegrationCollectionsEntity> {

    @Override
    protected AzdoIntegrationCollectionsEntity convertToEntity(AzdoIntegrationCollections model) {
        if(model == null)
            return null;

        // The removed date is copied as it is, so a null in the model stays null in the entity;
        // EntityModelMapper.getEntity applies the id afterwards.
        AzdoIntegrationCollectionsEntity entity = new AzdoIntegrationCollectionsEntity();
        entity.setAzdoIntegrationId(model.getAzdoIntegrationId());
        entity.setCreatedDate(model.getCreatedDate());
        entity.setRemovedDate(model.getRemovedDate());
        entity.setAzdoCollectionId(model.getAzdoCollectionId());
        entity.setAzdoCollectionName(model.getAzdoCollectionName());
        return entity;
    }

    @Override
    protected AzdoIntegrationCollections convertToModel(AzdoIntegrationCollectionsEntity entity) {
        if(entity == null)
            return null;
        // Mirrors convertToEntity field for field, so a save followed by a load returns the same
        // five values; getModel sets the id afterwards.
        AzdoIntegrationCollections model = new AzdoIntegrationCollections();
        model.setAzdoIntegrationId((entity.getAzdoIntegrationId()));
        model.setCreatedDate(entity.getCreatedDate());
        model.setRemovedDate(entity.getRemovedDate());
        model.setAzdoCollectionId(entity.getAzdoCollectionId());
        model.setAzdoCollectionName(entity.getAzdoCollectionName());
        return model;
    }
}
