/*
 * Holds the record kept for one GitHub App key entry: a secret name, app id, ws-prefixed app id,
 * creation date, and OAuth client id, client secret and state, each set and read through plain
 * accessors. Equality and hashing start from the superclass result and then add four of these
 * fields, so two instances can match while their client id, client secret or OAuth state differ.
 */
package com.valsanor.bolt.model.th;

import com.valsanor.bolt.model.AbsModel;

import java.util.Date;

public class GitHubAppPrivateKey extends AbsModel {

    private String secretName;
    private String gitHubAppId;
    private String wsGitHubAppId;
    private Date createdDate;
    private String gitHubAppClientId;
    private String gitHubAppClientSecret;
    private String gitHubAppOauthState;


    /**
     * Requires the exact same runtime class, so a subclass instance never equals a
     * GitHubAppPrivateKey. After the superclass check it compares secretName, gitHubAppId,
     * wsGitHubAppId and createdDate, each null-safe, so two nulls count as equal.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || this.getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        GitHubAppPrivateKey that = (GitHubAppPrivateKey) o;

        if (this.secretName != null ? !this.secretName.equals(that.secretName) : that.secretName != null)
            return false;
        if (this.gitHubAppId != null ? !this.gitHubAppId.equals(that.gitHubAppId) : that.gitHubAppId != null)
            return false;
        if (this.wsGitHubAppId != null ? !this.wsGitHubAppId.equals(that.wsGitHubAppId) : that.wsGitHubAppId != null)
            return false;
        return this.createdDate != null ? this.createdDate.equals(that.createdDate) : that.createdDate == null;
    }

    
    /**
     * Folds the superclass hash with the same four fields that equals compares, using 31 as the
     * multiplier and 0 for a null field, which keeps equal objects hashing alike. Any field added
     * to equals must be added here as well.
     */
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this.secretName != null ? this.secretName.hashCode() : 0);
        result = 31 * result + (this.gitHubAppId != null ? this.gitHubAppId.hashCode() : 0);
        result = 31 * result + (this.wsGitHubAppId != null ? this.wsGitHubAppId.hashCode() : 0);
        result = 31 * result + (this.createdDate != null ? this.createdDate.hashCode() : 0);
        return result;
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

    public String getWsGitHubAppId() {
        return wsGitHubAppId;
    }

    public void setWsGitHubAppId(String wsGitHubAppId) {
        this.wsGitHubAppId = wsGitHubAppId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getGitHubAppClientId() { return gitHubAppClientId; }

    public void setGitHubAppClientId(String gitHubAppClientId) { this.gitHubAppClientId = gitHubAppClientId; }

    public String getGitHubAppClientSecret() { return gitHubAppClientSecret; }

    public void setGitHubAppClientSecret(String gitHubAppClientSecret) { this.gitHubAppClientSecret = gitHubAppClientSecret; }

    public String getGitHubAppOauthState() { return gitHubAppOauthState; }

    public void setGitHubAppOauthState(String gitHubAppOauthState) { this.gitHubAppOauthState = gitHubAppOauthState; }
}
