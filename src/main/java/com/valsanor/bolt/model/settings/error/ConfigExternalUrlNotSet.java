/*
 * Settings error for EXTERNAL configuration mode with no configExternalURL set. Its message ends
 * with the supplied scaDocLink, and all three flags are true, so it is reported as a check run and
 * an issue and stops the workflow.
 */
package com.valsanor.bolt.model.settings.error;

public class ConfigExternalUrlNotSet extends SettingsError {

    private String scaDocLink;

    public ConfigExternalUrlNotSet(String ownerName, String repoName, String filePath, String branchName, String scaDocLink) {
        super(ownerName, repoName, filePath, branchName);
        this.scaDocLink = scaDocLink;
    }

    @Override
    public String getErrorMessage() {
        return "Configuration mode is set to EXTERNAL but configExternalURL was not set. Refer to " + scaDocLink;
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
