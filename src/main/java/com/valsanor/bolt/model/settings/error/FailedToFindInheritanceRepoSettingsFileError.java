/*
 * Settings error tied to the settingsInheritedFrom attribute. The message quotes the attribute,
 * names the file that declares it, and appends the supplied detail after a single space. It stops
 * the workflow and is reported as a check run and an issue.
 */
package com.valsanor.bolt.model.settings.error;

public class FailedToFindInheritanceRepoSettingsFileError extends SettingsError {


    private String errorMessage;

    public FailedToFindInheritanceRepoSettingsFileError(String ownerName, String repoName, String filePath, String branchName, String errorMessage) {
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
        return "\"settingsInheritedFrom\" attribute provided in " + getFileFullPath() + " " + errorMessage;
    }

}
