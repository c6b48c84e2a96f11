/*
 * Holds the parameters of a source control scan request. The access token and the fixed operation
 * name go to the base class, and the remaining fields are plain properties that the caller sets
 * before the request is sent. The constructor presets the request origin. The file list starts
 * empty and is filled through getFiles, because it has no setter.
 */
package com.valsanor.bolt.ws.connector.request;

import java.util.ArrayList;
import java.util.List;

public class SourceControlScanRequest extends WsAccessTokenRequest {

	private static final String SOURCE_CONTROL_SCAN_REQUEST = "sourceControlScanRequest";
	/**
	 * Default value that the constructor copies into requestOrigin; setRequestOrigin can replace
	 * it afterwards.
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
	 * Created eagerly so getFiles never returns null on a new instance. getFiles hands out this
	 * same list, so adding to the returned list changes the request itself.
	 */
	private List<SourceControlScanFile> files = new ArrayList<>();
	private SourceControlScanParams sourceControlScanParams;
	/**
	 * A primitive, so it stays 0 unless setPriority is called.
	 */
	private int priority;

	public SourceControlScanRequest(String accessToken) {
		super(SOURCE_CONTROL_SCAN_REQUEST, accessToken);
		requestOrigin = REQUEST_ORIGIN;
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

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
