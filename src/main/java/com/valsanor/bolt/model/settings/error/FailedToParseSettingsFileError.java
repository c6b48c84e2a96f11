/*
 * Settings error that wraps a parser's failure text for a configuration file, shortened once at
 * construction by cleanErrorMessage. It stops the workflow and is reported as a check run and an
 * issue.
 */
package com.valsanor.bolt.model.settings.error;

public class FailedToParseSettingsFileError extends SettingsError {

    private String errorMessage;

    public FailedToParseSettingsFileError(String ownerName, String repoName, String filePath, String branchName, String errorMessage) {
        super(ownerName, repoName, filePath, branchName);
        this.errorMessage = cleanErrorMessage(errorMessage);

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
        return "Failed to parse configuration file: " + getFileFullPath() + ": " + errorMessage;
    }

    /**
     * Keeps only the text between the first and second "Exception:" markers, removes the
     * setLenient hint and trims the result. For example, "Foo Exception: bad token. Use
     * JsonReader.setLenient(true) to accept" splits to " bad token. Use
     * JsonReader.setLenient(true) to accept", loses the hint to become " bad token. ", and trims
     * to "bad token.". A null message, or one without the marker, is returned unchanged.
     */
    private String cleanErrorMessage(String errorMessage) {
        if (errorMessage != null && errorMessage.contains("Exception:")) {
            return errorMessage.split("Exception:")[1].replaceAll("Use JsonReader.setLenient\\(true\\) to accept", "").trim();
        } else {
            return errorMessage;

        }
    }
}
