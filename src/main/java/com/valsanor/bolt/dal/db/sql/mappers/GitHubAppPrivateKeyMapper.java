/*
 * Copies GitHub app private-key records between model and entity in both directions, without any
 * type conversion. A record holds the app ids, secret name, creation date, OAuth client id and
 * secret, and OAuth state.
 */
package com.valsanor.bolt.dal.db.sql.mappers;

import com.valsanor.bolt.dal.db.sql.entity.GitHubAppPrivateKeyEntity;
import com.valsanor.bolt.model.th.GitHubAppPrivateKey;

public class GitHubAppPrivateKeyMapper extends EntityModelMapper<GitHubAppPrivateKey, GitHubAppPrivateKeyEntity> {
    @Override
    protected GitHubAppPrivateKeyEntity convertToEntity(GitHubAppPrivateKey model) {
        if(model == null) {
            return null;
        }

        // The client secret and OAuth state pass through unchanged, with no encoding here, so the
        // entity stores exactly what the model holds.
        GitHubAppPrivateKeyEntity entity = new GitHubAppPrivateKeyEntity();
        entity.setGitHubAppId(model.getGitHubAppId());
        entity.setWsGitHubAppId(model.getWsGitHubAppId());
        entity.setSecretName(model.getSecretName());
        entity.setCreatedDate(model.getCreatedDate());
        entity.setGitHubAppClientId(model.getGitHubAppClientId());
        entity.setGitHubAppClientSecret(model.getGitHubAppClientSecret());
        entity.setGitHubAppOauthState(model.getGitHubAppOauthState());
        return entity;
    }

    @Override
    protected GitHubAppPrivateKey convertToModel(GitHubAppPrivateKeyEntity entity) {
        if(entity == null) {
            return null;
        }

        // The fields mirror convertToEntity one for one; getModel later turns the numeric row id
        // into the model's string id.
        GitHubAppPrivateKey model = new GitHubAppPrivateKey();
        model.setGitHubAppId(entity.getGitHubAppId());
        model.setWsGitHubAppId(entity.getWsGitHubAppId());
        model.setSecretName(entity.getSecretName());
        model.setCreatedDate(entity.getCreatedDate());
        model.setGitHubAppClientId(entity.getGitHubAppClientId());
        model.setGitHubAppClientSecret(entity.getGitHubAppClientSecret());
        model.setGitHubAppOauthState(entity.getGitHubAppOauthState());
        return model;
    }
}
