/*
 * Queue message carrying repository, commit, branch, pull request and SCM installation details
 * along with a scan type, a SAST result location and scan id, and a list of phase statuses. Every
 * field except extraData has a plain getter and setter; extraData has only a getter and is filled
 * in place through the map it returns.
 */
package com.valsanor.bolt.model.scan.results.queue;

import com.valsanor.common.queue.QueueMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanFailedMsg extends QueueMessage {
    private String logCtx;

    private String ownerName;
    private String repoName;
    private String commitId;
    private String branchName;
    private String prId;
    private String scmInstallationId;
    private String projectToken;
    private Map<String, String> extraData = new HashMap<>();
    private ScanType scanType;
    private String sastResultsUrl;
    private String sastScanId;
    /**
     * Null until setStatus is called; the setter stores the caller's list and getStatus() hands
     * that same list back, not a copy.
     */
    private List<PhaseStatus> status;

    /**
     * Runs after the field initializer, so a new message starts with an empty, mutable HashMap in
     * extraData, and with no setter for that field getExtraData() does not return null.
     */
    public ScanFailedMsg() {
        this.extraData = new HashMap<>();
    }

    public String getLogCtx() {
        return logCtx;
    }

    public void setLogCtx(String logCtx) {
        this.logCtx = logCtx;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getPrId() {
        return prId;
    }

    public void setPrId(String prId) {
        this.prId = prId;
    }

    public String getScmInstallationId() {
        return scmInstallationId;
    }

    public void setScmInstallationId(String scmInstallationId) {
        this.scmInstallationId = scmInstallationId;
    }

    public String getProjectToken() {
        return projectToken;
    }

    public void setProjectToken(String projectToken) {
        this.projectToken = projectToken;
    }

    public Map<String, String> getExtraData() {
        return extraData;
    }

    /**
     * Null until setScanType is called; there is no default such as OTHER.
     */
    public ScanType getScanType() {
        return scanType;
    }

    public void setScanType(ScanType scanType) {
        this.scanType = scanType;
    }

    public String getSastResultsUrl() {
        return sastResultsUrl;
    }

    public void setSastResultsUrl(String sastResultsUrl) {
        this.sastResultsUrl = sastResultsUrl;
    }

    public String getSastScanId() {
        return sastScanId;
    }

    public void setSastScanId(String sastScanId) {
        this.sastScanId = sastScanId;
    }

    public List<PhaseStatus> getStatus() {
        return status;
    }

    public void setStatus(List<PhaseStatus> status) {
        this.status = status;
    }
}
