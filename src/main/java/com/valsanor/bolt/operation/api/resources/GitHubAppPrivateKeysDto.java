/*
 * Flat carrier for one GitHub App key record: secret name, app id, client id, client secret and
 * OAuth state. It has plain accessors, and convertFrom copies those five values from a
 * GitHubAppPrivateKey model. A new instance has every field null until it is set or copied.
 */
package com.valsanor.bolt.operation.api.resources;

import com.valsanor.bolt.model.th.GitHubAppPrivateKey;

public class GitHubAppPrivateKeysDto {
    private String secretName;
    private String gitHubAppId;
    private String gitHubAppClientId;
    private String gitHubAppClientSecret;
    private String gitHubAppOauthState;

    public String getGitHubAppClientId() {
        return gitHubAppClientId;
    }

    public void setGitHubAppClientId(String gitHubAppClientId) {
        this.gitHubAppClientId = gitHubAppClientId;
    }

    public String getGitHubAppClientSecret() {
        return gitHubAppClientSecret;
    }

    public void setGitHubAppClientSecret(String gitHubAppClientSecret) {
        this.gitHubAppClientSecret = gitHubAppClientSecret;
    }

    public String getGitHubAppOauthState() {
        return gitHubAppOauthState;
    }

    public void setGitHubAppOauthState(String gitHubAppOauthState) {
        this.gitHubAppOauthState = gitHubAppOauthState;
    }


    public String getSecretName() {
        return secretName;
    }

    public void setSecretName(String secretName) {
        this.secretName = secretName;
    }

    public String getGitHubAppId() {
        return gitHubAppId;
    }

    public void setGitHubAppId(String gitHubAppId) {
        this.gitHubAppId = gitHubAppId;
    }

    /**
     * A null model leaves all fields unchanged rather than clearing them. A non-null model
     * overwrites all five fields with whatever its getters return, nulls included, so stale values
     * never survive a copy.
     */
    public void convertFrom(GitHubAppPrivateKey model) {
        if(model==null)
            return;
        secretName = model.getSecretName();
        gitHubAppId = model.getGitHubAppId();
        gitHubAppClientId = model.getGitHubAppClientId();
        gitHubAppClientSecret = model.getGitHubAppClientSecret();
        gitHubAppOauthState = model.getGitHubAppOauthState();
    }
}
