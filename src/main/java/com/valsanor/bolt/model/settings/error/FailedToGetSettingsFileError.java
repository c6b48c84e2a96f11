/*
 * Settings error for a configuration file that could not be obtained. It carries no detail beyond
 * the file's location. It stops the workflow and produces a check run, but it does not create an
 * issue.
 */
package com.valsanor.bolt.model.settings.error;

public class FailedToGetSettingsFileError extends SettingsError {

    public FailedToGetSettingsFileError(String ownerName, String repoName, String filePath, String branchName) {
        super(ownerName, repoName, filePath, branchName);
    }

    @Override
    public boolean shouldCreateCheckRun() {
        return true;
    }

    @Override
    public boolean shouldCreateIssue() {
        return false;
    }

    @Override
    public boolean shouldStopWorkflow() {
        return true;
    }

    @Override
    public String getErrorMessage() {
        return "Failed to get configuration file: " + getFileFullPath();
    }
}
