/*
 * Maps GitHub app installation settings between model and entity. The model holds the private-key
 * and environment-properties ids as strings, while the entity holds them as integers, so each
 * direction converts them when they are present. Registration type and status are stored as text
 * and turned back into enums on read. The additional-properties map is stored as one JSON string
 * through the inherited jsonSerializer, which must be set before converting an object that has
 * such properties.
 */
package com.valsanor.bolt.dal.db.sql.mappers;

import com.valsanor.bolt.dal.db.sql.entity.GitHubAppInstallationPropertiesEntity;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;

import java.util.HashMap;
import java.util.Map;

public class GitHubAppInstallationPropertiesMapper extends EntityModelMapper<GitHubAppInstallationProperties, GitHubAppInstallationPropertiesEntity> {

    @Override
    protected GitHubAppInstallationPropertiesEntity convertToEntity(GitHubAppInstallationProperties model) {
        if (model == null)
            return null;

        // Every field is set on a fresh entity; EntityModelMapper.getEntity adds the row id
        // afterwards.
        GitHubAppInstallationPropertiesEntity entity = new GitHubAppInstallationPropertiesEntity();
        entity.setGitHubAppId(model.getGitHubAppId());
        // The id is parsed only when it is present: "17" becomes 17, and a non-numeric string
        // throws NumberFormatException, which aborts the whole conversion.
        if (model.getGitHubPrivateKeyId() != null) {
            entity.setGitHubPrivateKeyId(Integer.parseInt(model.getGitHubPrivateKeyId()));
        }
        // Uses the same conversion as the private-key id; a null leaves the entity field unset.
        if (model.getWsEnvPropertiesId() != null) {
            entity.setWsEnvPropertiesId(Integer.parseInt(model.getWsEnvPropertiesId()));
        }
        entity.setSecretName(model.getSecretName());
        entity.setGitHubAppId(model.getGitHubAppId());
        entity.setWsGitHubAppId(model.getWsGitHubAppId());
        entity.setGhInstallationId(model.getGhInstallationId());
        entity.setScmAccountId(model.getScmAccountId());
        entity.setLastAccessDate(model.getLastAccessDate());
        entity.setCreatedDate(model.getCreatedDate());
        // The org token, verification token and shadow values are copied as plain field values,
        // with no transformation in either direction.
        entity.setWsOrgToken(model.getWsOrgToken());
        entity.setLicenseKeyCreationTime(model.getLicenseKeyCreationTime());
        entity.setActivationTime(model.getActivationTime());
        // Enums become their toString text, and on read RegistrationType.getType and
        // RegistrationStatus.getType must map that same text back.
        if (model.getRegistrationType() != null) {
            entity.setRegistrationType(model.getRegistrationType().toString());
        }
        if (model.getRegistrationStatus() != null) {
            entity.setRegistrationStatus(model.getRegistrationStatus().toString());
        }
        entity.setInstallationUserEmail(model.getInstallationUserEmail());
        entity.setRegistrationUserEmail(model.getRegistrationUserEmail());
        entity.setWsAdminEmail(model.getWsAdminEmail());
        entity.setVerificationToken(model.getVerificationToken());
        entity.setCountry(model.getCountry());
        entity.setUserIp(model.getUserIp());
        entity.setShadowOrgToken(model.getShadowOrgToken());
        entity.setShadowUser(model.getShadowUser());
        entity.setLastSyncTime(model.getLastSyncTime());
        entity.setLastRotatedAt(model.getLastRotatedAt());
        entity.setLastRotatedFailedAt(model.getLastRotatedFailedAt());
        // Only a non-null map is serialized, so the serializer is not touched when there are no
        // additional properties; an empty map is still written as JSON.
        if (model.getAdditionalProperties() != null) {
            String additionalProperties = jsonSerializer.serialize(model.getAdditionalProperties());
            entity.setAdditionalProperties(additionalProperties);
        }
        return entity;
    }

    @Override
    protected GitHubAppInstallationProperties convertToModel(GitHubAppInstallationPropertiesEntity entity) {
        if(entity == null)
            return null;
        GitHubAppInstallationProperties model = new GitHubAppInstallationProperties();
        model.setGitHubAppId(entity.getGitHubAppId());
        // Integer ids go back to strings, so 17 reads as "17", which matches what convertToEntity
        // parses.
        if (entity.getGitHubPrivateKeyId() != null) {
            model.setGitHubPrivateKeyId(entity.getGitHubPrivateKeyId().toString());
        }
        if (entity.getWsEnvPropertiesId() != null) {
            model.setWsEnvPropertiesId(entity.getWsEnvPropertiesId().toString());
        }
        model.setSecretName(entity.getSecretName());
        model.setGitHubAppId(entity.getGitHubAppId());
        model.setWsGitHubAppId(entity.getWsGitHubAppId());
        model.setGhInstallationId(entity.getGhInstallationId());
        model.setScmAccountId(entity.getScmAccountId());
        model.setLastAccessDate(entity.getLastAccessDate());
        model.setCreatedDate(entity.getCreatedDate());
        model.setWsOrgToken(entity.getWsOrgToken());
        model.setLicenseKeyCreationTime(entity.getLicenseKeyCreationTime());
        model.setActivationTime(entity.getActivationTime());
        // These lookups run even for null columns; the result then depends on each enum's getType.
        model.setRegistrationType(RegistrationType.getType(entity.getRegistrationType()));
        model.setRegistrationStatus(RegistrationStatus.getType(entity.getRegistrationStatus()));
        model.setInstallationUserEmail(entity.getInstallationUserEmail());
        model.setRegistrationUserEmail(entity.getRegistrationUserEmail());
        model.setWsAdminEmail(entity.getWsAdminEmail());
        model.setVerificationToken(entity.getVerificationToken());
        model.setCountry(entity.getCountry());
        model.setUserIp(entity.getUserIp());
        model.setShadowOrgToken(entity.getShadowOrgToken());
        model.setShadowUser(entity.getShadowUser());
        model.setLastSyncTime(entity.getLastSyncTime());
        model.setLastRotatedAt(entity.getLastRotatedAt());
        model.setLastRotatedFailedAt(entity.getLastRotatedFailedAt());
        // The stored JSON is read into a plain HashMap, so value types are the ones the serializer
        // picks for untyped JSON; RuleContextMapper shows that numbers come back as Double.
        if (entity.getAdditionalProperties() != null) {
            Map<String,Object> additionalProperties = jsonSerializer.deserialize(entity.getAdditionalProperties(), HashMap.class);
            model.setAdditionalProperties(additionalProperties);
        }
        return model;
    }
}
