/*
 * Copies environment properties between model and entity in both directions: access token,
 * environment URL and identifier, creation date and default org token.
 */
package com.valsanor.bolt.dal.db.sql.mappers;

import com.valsanor.bolt.dal.db.sql.entity.WssEnvPropertiesEntity;
import com.valsanor.bolt.model.th.WssEnvProperties;

public class WssEnvPropertiesMapper extends EntityModelMapper<WssEnvProperties, WssEnvPropertiesEntity> {
    @Override
    protected WssEnvPropertiesEntity convertToEntity(WssEnvProperties model) {
        if (model == null)
            return null;

        // Values are copied straight across with no null checks or parsing, so nulls pass through
        // unchanged; the base class handles the row id.
        WssEnvPropertiesEntity entity = new WssEnvPropertiesEntity();
        entity.setWssAccessToken(model.getWssAccessToken());
        entity.setEnvironmentUrl(model.getEnvironmentUrl());
        entity.setEnvironmentId(model.getEnvironmentId());
        entity.setCreatedDate(model.getCreatedDate());
        entity.setCreatedDate(model.getCreatedDate());
        entity.setDefaultOrgToken(model.getDefaultOrgToken());
        return entity;
    }

    @Override
    protected WssEnvProperties convertToModel(WssEnvPropertiesEntity entity) {
        if (entity == null) {
            return null;
        }

        // Reads back the same five fields written above, so a round trip keeps them; getModel
        // supplies the id.
        WssEnvProperties model = new WssEnvProperties();
        model.setWssAccessToken(entity.getWssAccessToken());
        model.setEnvironmentUrl(entity.getEnvironmentUrl());
        model.setEnvironmentId(entity.getEnvironmentId());
        model.setCreatedDate(entity.getCreatedDate());
        model.setDefaultOrgToken(entity.getDefaultOrgToken());
        return model;
    }
}
