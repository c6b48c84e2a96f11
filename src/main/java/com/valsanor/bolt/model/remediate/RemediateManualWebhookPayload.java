/*
 * Holds a remediation webhook payload: a combined owner/repository name, the installation,
 * account, repository and collection ids, and a scheduled flag.
 */
package com.valsanor.bolt.model.remediate;

public class RemediateManualWebhookPayload {
    private String repository;
    private String installationId;
    private String accountId;
    private String repositoryId;
    private String collectionId;
    /**
     * Read through isScheduled() and written through setScheduled().
     */
    private boolean isScheduled;

    /**
     * Parameters are renamed on the way in: repoOwnerId becomes accountId and repoId becomes
     * repositoryId. repository joins owner and repoName with a slash, so owner "octo" and repoName
     * "tools" give "octo/tools"; a null part is written as the text "null".
     */
    public RemediateManualWebhookPayload(String repoOwnerId, String owner, String repoId, String repoName, String collectionId, String installationId, boolean isScheduled) {
        this.repository = owner + "/" + repoName;
        this.installationId = installationId;
        this.isScheduled = isScheduled;
        this.accountId = repoOwnerId;
        this.repositoryId = repoId;
        this.collectionId = collectionId;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getCollectionId() { return collectionId; }

    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }

    public boolean isScheduled() {
        return isScheduled;
    }

    public void setScheduled(boolean scheduled) {
        isScheduled = scheduled;
    }
}
