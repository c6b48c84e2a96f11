/*
 * Maps Bitbucket app installation settings between model and entity: app identifiers and public
 * key, registration status, org and service-user credentials, shadow values, rotation timestamps
 * and lifecycle dates. The entity holds the registration status as text, and the model holds it as
 * a RegistrationStatus. Reading also takes the environment URL and identifier from the entity's
 * linked environment properties, which the write direction never sets.
 */
package com.valsanor.bolt.dal.db.sql.mappers;

import com.valsanor.bolt.dal.db.sql.entity.BitbucketAppInstallationPropertiesEntity;
import com.valsanor.bolt.model.th.BitbucketAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;

public class BitbucketAppInstallationPropertiesMapper extends EntityModelMapper<BitbucketAppInstallationProperties, BitbucketAppInstallationPropertiesEntity> {

    @Override
    protected BitbucketAppInstallationPropertiesEntity convertToEntity(BitbucketAppInstallationProperties model) {
        if(model == null)
            return null;

        BitbucketAppInstallationPropertiesEntity entity = new BitbucketAppInstallationPropertiesEntity();
        // A null environment-properties id is skipped, so the entity keeps its own default instead
        // of receiving null; the id passes through without any parsing.
        if (model.getWsEnvPropertiesId() != null) {
            entity.setWsEnvPropertiesId(model.getWsEnvPropertiesId());
        }
        entity.setBbAppKey(model.getBbAppKey());
        entity.setBbClientId(model.getBbClientId());
        entity.setBbAccountId(model.getBbAccountId());
        entity.setBbAccountName(model.getBbAccountName());
        entity.setBbPublicKey(model.getBbPublicKey());
        // The status is stored as its toString text, and convertToModel turns that text back
        // through RegistrationStatus.getType, so the two must agree on the spelling.
        if (model.getRegistrationStatus() != null) {
            entity.setRegistrationStatus(model.getRegistrationStatus().toString());
        }
        entity.setCreatedDate(model.getCreatedDate());
        entity.setModifiedDate(model.getModifiedDate());
        entity.setRemovedDate(model.getRemovedDate());
        // The org token, the service-user key and email, and their shadow counterparts are copied
        // unchanged in both directions.
        entity.setWsOrgToken(model.getWsOrgToken());
        entity.setWsServiceUserKey(model.getWsServiceUserKey());
        entity.setWsServiceUserEmail(model.getWsServiceUserEmail());
        entity.setWsShadowOrgToken(model.getWsShadowOrgToken());
        entity.setWsShadowServiceUserKey(model.getWsShadowServiceUserKey());
        entity.setLastRotatedAt(model.getLastRotatedAt());
        entity.setLastRotatedFailedAt(model.getLastRotatedFailedAt());
        return entity;
    }

    @Override
    protected BitbucketAppInstallationProperties convertToModel(BitbucketAppInstallationPropertiesEntity entity) {
        if(entity == null)
            return null;
        BitbucketAppInstallationProperties model = new BitbucketAppInstallationProperties();
        model.setWsEnvPropertiesId(entity.getWsEnvPropertiesId());
        // The URL and environment identifier come only from the linked environment-properties
        // entity; when no link is present, they stay unset on the model.
        if (entity.getWsEnvProperties() != null) {
            model.setWsEnvUrl(entity.getWsEnvProperties().getEnvironmentUrl());
            model.setWsEnvUniqueIdentifier(entity.getWsEnvProperties().getEnvironmentId());
        }
        model.setBbAppKey(entity.getBbAppKey());
        model.setBbClientId(entity.getBbClientId());
        model.setBbAccountId(entity.getBbAccountId());
        model.setBbAccountName(entity.getBbAccountName());
        model.setBbPublicKey(entity.getBbPublicKey());
        // This runs even when the stored status is null; what it returns then depends on
        // RegistrationStatus.getType.
        model.setRegistrationStatus(RegistrationStatus.getType(entity.getRegistrationStatus()));
        model.setCreatedDate(entity.getCreatedDate());
        model.setModifiedDate(entity.getModifiedDate());
        model.setRemovedDate(entity.getRemovedDate());
        model.setWsOrgToken(entity.getWsOrgToken());
        model.setWsServiceUserKey(entity.getWsServiceUserKey());
        model.setWsServiceUserEmail(entity.getWsServiceUserEmail());
        model.setWsShadowOrgToken(entity.getWsShadowOrgToken());
        model.setWsShadowServiceUserKey(entity.getWsShadowServiceUserKey());
        model.setLastRotatedAt(entity.getLastRotatedAt());
        model.setLastRotatedFailedAt(entity.getLastRotatedFailedAt());
        return model;
    }
}
