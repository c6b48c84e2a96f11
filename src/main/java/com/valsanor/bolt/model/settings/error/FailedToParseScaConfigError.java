/*
 * Settings error for a configuration file that failed to parse. The message names the file's
 * location and the expected format of key=value pairs on separate lines. It stops the workflow and
 * produces a check run, but no issue.
 */
package com.valsanor.bolt.model.settings.error;

public class FailedToParseScaConfigError extends SettingsError {

    public FailedToParseScaConfigError(String ownerName, String repoName, String filePath, String branchName) {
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
        return "Failed to parse configuration file: " + getFileFullPath() + ". file should be in key=value seperated by new lines format";
    }
}
