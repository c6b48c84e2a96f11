/*
 * Base type for configuration problems. It stores where a problem lives (owner, repo, file path
 * and branch) and builds location strings from them. Each subclass supplies the message and three
 * flags that decide whether to create a check run, create an issue and stop the workflow.
 */
package com.valsanor.bolt.model.settings.error;

import com.valsanor.common.utils.StringUtils;

public abstract class SettingsError {

    protected String ownerName;
    protected String repoName;
    protected String filePath;
    protected String branchName;

    public SettingsError(String ownerName, String repoName, String filePath, String branchName) {
        this.ownerName = ownerName;
        this.repoName = repoName;
        this.filePath = filePath;
        this.branchName = branchName;
    }

    public String getFileFullPath() {
        return getRepoFullPath() + "/" + getFilePathWithBranch();
    }

    public String getRepoFullPath() {
        return ownerName + "/" + repoName;
    }

    public String getFilePathWithBranch() {
        // Adds "@branch" only when the branch is not blank. Through getFileFullPath, owner o, repo
        // r, file a.json and branch main give "o/r/a.json@main", while a blank branch gives
        // "o/r/a.json".
        return filePath + (StringUtils.isNotBlankOrWhitespace(branchName) ? "@" + branchName : "");
    }

    public abstract String getErrorMessage();

    public abstract boolean shouldCreateCheckRun();

    public abstract boolean shouldCreateIssue();

    public abstract boolean shouldStopWorkflow();

    public String getOwnerName() {
        return ownerName;
    }

    public String getRepoName() {
        return repoName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getBranchName() {
        return branchName;
    }


}
