/*
 * Carries the data for one source-control scan call as a mutable bean. The constructor fixes the
 * request type and the origin tag and starts an empty file list. Callers then fill in the keys,
 * tokens, emails, branch, hook type and scan parameters through setters. The file list has no
 * setter, so entries go in through the list that getFiles returns, which is the same list the
 * object holds.
 */
package com.valsanor.bolt.ws.connector.request;

import java.util.ArrayList;
import java.util.List;

public class SourceControlScanRequest extends WsAccessTokenRequest {
    /**
     * Request type name handed to the superclass constructor; it is the same for every instance.
     */
    private static final String SOURCE_CONTROL_SCAN_REQUEST = "sourceControlScanRequest";
    /**
     * Default origin tag assigned in the constructor; setRequestOrigin can replace it for a single
     * instance.
     */
    private static final String REQUEST_ORIGIN = "bolt-4-github-scanner";

    private String sourceControlScanKey;
    private String environmentIdentifier;
    private String userEmail;
    private String requesterEmail;
    private String orgToken;
    private String productToken;
    private String projectToken;
    private String requestOrigin;
    private String gitHookType;
    private String branch;
    /**
     * Created once in the constructor and never reassigned, so it is never null and starts empty.
     */
    private List<SourceControlScanFile> files;
    private SourceControlScanParams sourceControlScanParams;

    /**
     * For any access token this yields a request with an empty files list and requestOrigin equal
     * to the default tag; every other field stays null until its setter is called.
     */
    public SourceControlScanRequest(String accessToken) {
        super(SOURCE_CONTROL_SCAN_REQUEST, accessToken);
        files = new ArrayList<>();
        this.requestOrigin = REQUEST_ORIGIN;
    }

    public String getUserEmail() {
        return userEmail;
    }


    public String getRequesterEmail() {
        return requesterEmail;
    }

    public void setRequesterEmail(String requesterEmail) {
        this.requesterEmail = requesterEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getOrgToken() {
        return orgToken;
    }

    public void setOrgToken(String orgToken) {
        this.orgToken = orgToken;
    }

    public String getProductToken() {
        return productToken;
    }

    public void setProductToken(String productToken) {
        this.productToken = productToken;
    }

    public String getProjectToken() {
        return projectToken;
    }

    public void setProjectToken(String projectToken) {
        this.projectToken = projectToken;
    }

    public String getRequestOrigin() {
        return requestOrigin;
    }

    public void setRequestOrigin(String requestOrigin) {
        this.requestOrigin = requestOrigin;
    }

    public String getGitHookType() {
        return gitHookType;
    }

    public void setGitHookType(String gitHookType) {
        this.gitHookType = gitHookType;
    }

    /**
     * Returns the held list itself rather than a copy, so callers add SourceControlScanFile
     * entries through it and the changes show up in this request directly.
     */
    public List<SourceControlScanFile> getFiles() {
        return files;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public SourceControlScanParams getSourceControlScanParams() {
        return sourceControlScanParams;
    }

    public void setSourceControlScanParams(SourceControlScanParams sourceControlScanParams) {
        this.sourceControlScanParams = sourceControlScanParams;
    }

    public String getSourceControlScanKey() {
        return sourceControlScanKey;
    }

    public void setSourceControlScanKey(String sourceControlScanKey) {
        this.sourceControlScanKey = sourceControlScanKey;
    }

    public String getEnvironmentIdentifier() {
        return environmentIdentifier;
    }

    public void setEnvironmentIdentifier(String environmentIdentifier) {
        this.environmentIdentifier = environmentIdentifier;
    }
}
