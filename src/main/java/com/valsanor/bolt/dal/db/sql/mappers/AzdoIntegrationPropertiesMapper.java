/*
 * Copies integration properties field by field between the domain model and the SQL entity, in
 * both directions. convertToEntity writes every model field except the environment URL and unique
 * identifier. convertToModel fills those two fields from the entity's linked environment row. Both
 * methods return null for null input and otherwise build a new object from the source's getters.
 */
package com.valsanor.bolt.dal.db.sql.mappers;

import com.valsanor.bolt.dal.db.sql.entity.AzdoIntegrationPropertiesEntity;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;

/**
 * Maps integration properties, including org tokens and service user keys for both the regular and
 * the shadow org.
 */
public class AzdoIntegrationPropertiesMapper extends EntityModelMapper<AzdoIntegrationProperties, AzdoIntegrationPropertiesEntity> {

    @Override
    protected AzdoIntegrationPropertiesEntity convertToEntity(AzdoIntegrationProperties model) {
        // A null model maps to a null entity instead of throwing, so optional values pass through
        // unchanged.
        if(model == null)
            return null;

        AzdoIntegrationPropertiesEntity entity = new AzdoIntegrationPropertiesEntity();
        // Only the environment id is written to the entity. The environment URL and unique
        // identifier on the model are read back from the linked environment row.
        entity.setWsEnvPropertiesId(model.getWsEnvPropertiesId());
        entity.setAzdoUserId(model.getAzdoUserId());
        entity.setCreatedDate(model.getCreatedDate());
        entity.setModifiedDate(model.getModifiedDate());
        entity.setRemovedDate(model.getRemovedDate());
        entity.setPersonalAccessTokenRemovedDate(model.getPersonalAccessTokenRemovedDate());
        // The org tokens and service user keys for the regular and shadow org are copied as they
        // are, with no null checks, so a null on the model becomes null on the entity.
        entity.setWsOrgToken(model.getWsOrgToken());
        entity.setWsServiceUserKey(model.getWsServiceUserKey());
        entity.setWsServiceUserEmail(model.getWsServiceUserEmail());
        entity.setWsShadowOrgToken(model.getWsShadowOrgToken());
        entity.setWsShadowServiceUserKey(model.getWsShadowServiceUserKey());
        // The auth type is passed straight across with no text conversion.
        entity.setAuthType(model.getAuthType());
        entity.setOauthLastRefreshedAt(model.getOauthLastRefreshedAt());
        entity.setLastRotatedAt(model.getLastRotatedAt());
        entity.setLastRotatedFailedAt(model.getLastRotatedFailedAt());
        return entity;
    }

    @Override
    protected AzdoIntegrationProperties convertToModel(AzdoIntegrationPropertiesEntity entity) {
        // This mirrors the null guard in convertToEntity, so a missing row becomes a null model.
        if(entity == null)
            return null;
        AzdoIntegrationProperties model = new AzdoIntegrationProperties();
        model.setWsEnvPropertiesId(entity.getWsEnvPropertiesId());
        // This requires the entity's linked environment row to be loaded. A null
        // getWsEnvProperties() throws NullPointerException here.
        model.setWsEnvUrl(entity.getWsEnvProperties().getEnvironmentUrl());
        // The identifier is read from the same linked environment row as the URL above, so both
        // fail or succeed together.
        model.setWsEnvUniqueIdentifier(entity.getWsEnvProperties().getEnvironmentId());
        model.setAzdoUserId(entity.getAzdoUserId());
        model.setCreatedDate(entity.getCreatedDate());
        model.setModifiedDate(entity.getModifiedDate());
        model.setRemovedDate(entity.getRemovedDate());
        model.setPersonalAccessTokenRemovedDate(entity.getPersonalAccessTokenRemovedDate());
        model.setWsOrgToken(entity.getWsOrgToken());
        model.setWsServiceUserKey(entity.getWsServiceUserKey());
        model.setWsServiceUserEmail(entity.getWsServiceUserEmail());
        model.setWsShadowOrgToken(entity.getWsShadowOrgToken());
        model.setWsShadowServiceUserKey(entity.getWsShadowServiceUserKey());
        model.setAuthType(entity.getAuthType());
        model.setOauthLastRefreshedAt(entity.getOauthLastRefreshedAt());
        model.setLastRotatedAt(entity.getLastRotatedAt());
        // The rotation timestamps are copied last, in the same order as convertToEntity, which
        // keeps the two methods easy to compare.
        model.setLastRotatedFailedAt(entity.getLastRotatedFailedAt());
        return model;
    }
}
