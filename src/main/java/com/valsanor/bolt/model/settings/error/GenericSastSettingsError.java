/*
 * Catch-all settings validation error that only prefixes the supplied text and ignores the file
 * location. It produces a check run only: no issue is created, and the workflow continues.
 */
package com.valsanor.bolt.model.settings.error;

public class GenericSastSettingsError extends SettingsError {

    private String errorMessage;

    public GenericSastSettingsError(String ownerName, String repoName, String filePath, String branchName, String errorMessage) {
        super(ownerName, repoName, filePath, branchName);
        this.errorMessage = errorMessage;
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
        return false;
    }

    @Override
    public String getErrorMessage() {
        return "Settings validation error: " + errorMessage;
    }
}
