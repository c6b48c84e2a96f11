/*
 * Settings error for external configuration that could not be fetched. Its message quotes the URL
 * and the supplied detail rather than the file path. All three flags are true, so it stops the
 * workflow and is reported as a check run and an issue.
 */
package com.valsanor.bolt.model.settings.error;

import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;

public class FailedToFetchExternalFile extends SettingsError {

    private String errorMessage;
    private String url;

    public FailedToFetchExternalFile(String ownerName, String repoName, String filePath, String branchName, String url, String errorMessage) {
        super(ownerName, repoName, filePath, branchName);
        this.url = url;
        this.errorMessage = errorMessage;
    }

    /**
     * Builds the same error but takes owner, repo and branch from one identifier object. That
     * object must not be null, because its getters run in the super call.
     */
    public FailedToFetchExternalFile(ScmRepoBranchIdentifiers scmRepoIdentifiers, String filePath, String url, String errorMessage) {
        super(scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), filePath, scmRepoIdentifiers.getBranchName());
        this.url = url;
        this.errorMessage = errorMessage;
    }

    @Override
    public String getErrorMessage() {
        return "Failed to fetch external configuration from " + url + ": " + errorMessage;
    }

    @Override
    public boolean shouldCreateCheckRun() {
        return true;
    }

    @Override
    public boolean shouldCreateIssue() {
        return true;
    }

    @Override
    public boolean shouldStopWorkflow() {
        return true;
    }
}
