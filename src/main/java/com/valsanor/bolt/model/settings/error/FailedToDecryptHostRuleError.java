/*
 * Settings error for hostRules that could not be decrypted. The message names the file location
 * built by the base class and then appends the supplied detail. It is reported as a check run and
 * an issue without stopping the workflow.
 */
package com.valsanor.bolt.model.settings.error;

public class FailedToDecryptHostRuleError extends SettingsError {

    private String errorMessage;

    public FailedToDecryptHostRuleError(String ownerName, String repoName, String filePath, String branchName, String errorMessage) {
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
        return "Failed to decrypt hostRules within: " + getFileFullPath() + ": " + errorMessage;
    }
}
