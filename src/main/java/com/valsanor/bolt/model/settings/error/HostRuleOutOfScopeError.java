/*
 * Settings error that wraps a caller-supplied message about a hostRule that is out of scope. It
 * names the file location built by the base class and is reported as a check run and an issue,
 * while the workflow continues.
 */
package com.valsanor.bolt.model.settings.error;

public class HostRuleOutOfScopeError extends SettingsError {

    private String errorMessage;

    public HostRuleOutOfScopeError(String ownerName, String repoName, String filePath, String branchName, String errorMessage) {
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
        return "HostRule out of scope error in : " + getFileFullPath() + ": " + errorMessage;
    }
}
