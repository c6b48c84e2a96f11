package com.valsanor.bolt.model.settings.error;

/**
 * Raised when configuration mode is LOCAL but no lorlerix.config exists. It stops the workflow
 * and is reported as a check run and an issue.
 */
public class FailedToGetScaConfigFile extends SettingsError {

    private String scaDocLink;

    public FailedToGetScaConfigFile(String ownerName, String repoName, String filePath, String branchName, String scaDocLink) {
        super(ownerName, repoName, filePath, branchName);
        this.scaDocLink = scaDocLink;
    }

    @Override
    public String getErrorMessage() {
        return "Configuration mode is set to LOCAL but no lorlerix.config was detected in the repository. Refer to " + scaDocLink;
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
