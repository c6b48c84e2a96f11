/*
 * Settings error for configurations that conflict. Its message is the supplied text after a fixed
 * prefix, with no file location. It stops the workflow and is reported as a check run and an
 * issue.
 */
package com.valsanor.bolt.model.settings.error;

public class IncompatibleSettingsError extends SettingsError {

    private String errorMessage;

    public IncompatibleSettingsError(String ownerName, String repoName, String filePath, String branchName, String errorMessage) {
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
        return true;
    }

    @Override
    public String getErrorMessage() {
        return "Incompatible configurations: " + errorMessage;
    }
}
