/*
 * Settings error whose fixed message says that hostType and matchHost are required. The message
 * ends with the supplied docs link and a period. Every flag is true, so it yields a check run and
 * an issue and stops the workflow.
 */
package com.valsanor.bolt.model.settings.error;

public class FailedHostRuleValidationError extends SettingsError {

    private String linkToDocs;

    public FailedHostRuleValidationError(String ownerName, String repoName, String filePath, String branchName, String linkToDocs) {
        super(ownerName, repoName, filePath, branchName);
        this.linkToDocs = linkToDocs;
    }

    @Override
    public String getErrorMessage() {
        return "Parameters hostType and matchHost are required and should be specified. Reference our " + linkToDocs + ".";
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
