/*
 * Stores a GitHub installation payload and its creation date, linked to an installation-properties
 * record. That record's id is a string in the model and an integer in the entity.
 */
package com.valsanor.bolt.dal.db.sql.mappers;

import com.valsanor.bolt.dal.db.sql.entity.GitHubPayloadEntity;
import com.valsanor.bolt.model.th.GitHubPayload;

public class GitHubPayloadMapper extends EntityModelMapper<GitHubPayload, GitHubPayloadEntity> {
    @Override
    protected GitHubPayloadEntity convertToEntity(GitHubPayload model) {
        if (model == null)
            return null;

        GitHubPayloadEntity entity = new GitHubPayloadEntity();
        // A present id such as "5" is parsed to 5, and a non-numeric value throws
        // NumberFormatException.
        if (model.getGhAppInstPropertiesId() != null) {
            entity.setGhAppInstPropertiesId(Integer.parseInt(model.getGhAppInstPropertiesId()));
        }
        entity.setCreatedDate(model.getCreatedDate());
        entity.setGhInstallationPayload(model.getGhInstallationPayload());
        return entity;
    }

    @Override
    protected GitHubPayload convertToModel(GitHubPayloadEntity entity) {
        if (entity == null) {
            return null;
        }

        GitHubPayload model = new GitHubPayload();
        // A null link stays null in the model rather than becoming the text "null".
        if (entity.getGhAppInstPropertiesId() != null) {
            model.setGhAppInstPropertiesId(entity.getGhAppInstPropertiesId().toString());
        }
        model.setCreatedDate(entity.getCreatedDate());
        model.setGhInstallationPayload(entity.getGhInstallationPayload());
        return model;
    }
}
