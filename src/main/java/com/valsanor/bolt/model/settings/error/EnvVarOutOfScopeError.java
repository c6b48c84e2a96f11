/*
 * Settings error that wraps a caller-supplied message about an env var that is out of scope. It is
 * reported as both a check run and an issue, but it lets the workflow continue.
 */
package com.valsanor.bolt.model.settings.error;

public class EnvVarOutOfScopeError extends SettingsError {

    private String errorMessage;

    public EnvVarOutOfScopeError(String ownerName, String repoName, String filePath, String branchName, String errorMessage) {
        super(ownerName, repoName, filePath, branchName);
        this.errorMessage = errorMessage;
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
        return false;
    }

    @Override
    public String getErrorMessage() {
        // The location comes from the base class as owner/repo/file, with "@branch" added when a
        // branch is set.
        return "Env var out of scope error in : " + getFileFullPath() + ": " + errorMessage;
    }
}
