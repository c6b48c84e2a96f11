/*
 * Queue payload describing a created check run so later processing can act on it. It carries
 * organization, owner, repository, commit, branch and pull request identifiers, along with the app
 * id, installation id and secret name. A type marker tells vulnerability-scan check runs apart
 * from SAST-scan ones. It may also hold the previous check run, a flag for existing users and a
 * free-form map of extra string properties.
 */
package com.valsanor.bolt.checkrun.timeout;

import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.common.queue.QueueMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CheckRunCreatedMsg extends QueueMessage {

	/**
	 * Changing this value makes Java deserialization reject instances serialized under the old
	 * value.
	 */
	private static final long serialVersionUID = 2378596862434639587L;
	public static final String VULNERABILITY_SCAN_CHECKRUN = "vulnerabilityScanCheckRun";
	public static final String SAST_SCAN_CHECKRUN = "sastScanCheckRun";

	private String logCtx;
	private String orgName;
	private String owner;
	private String repoName;
	private String checkRunId;
	private String commitId;
	private String installationId;
	private String appId;
	private String secretName;
	private String branchName;
	private String prId;
	/**
	 * Messages default to the vulnerability-scan type unless setType changes it.
	 */
	private String type = VULNERABILITY_SCAN_CHECKRUN;
	private boolean isExistingUser;
	/**
	 * Null unless setPreviousCheckRun is called.
	 */
	private CheckRun previousCheckRun;
	private Map<String, String> extraProperties;
	
	public CheckRunCreatedMsg() {
		super();
		// insertionDate is inherited from QueueMessage and is stamped with construction time.
		insertionDate = new Date();
		// Starts as an empty map so callers can add entries right away without a null check.
		extraProperties = new HashMap<String, String>();
	}

	public String getLogCtx() {
		return logCtx;
	}

	public void setLogCtx(String logCtx) {
		this.logCtx = logCtx;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getRepoName() {
		return repoName;
	}

	public void setRepoName(String repoName) {
		this.repoName = repoName;
	}

	public String getCheckRunId() {
		return checkRunId;
	}

	public void setCheckRunId(String checkRunId) {
		this.checkRunId = checkRunId;
	}

	public String getCommitId() {
		return commitId;
	}

	public void setCommitId(String commitId) {
		this.commitId = commitId;
	}

	public String getInstallationId() {
		return installationId;
	}

	public void setInstallationId(String installationId) {
		this.installationId = installationId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getSecretName() {
		return secretName;
	}

	public void setSecretName(String secretName) {
		this.secretName = secretName;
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

	/**
	 * The getter and setter are named getExistingUser and setExistingUser, so bean-style mapping
	 * sees the property as existingUser.
	 */
	public boolean getExistingUser() {
		return isExistingUser;
	}

	public void setExistingUser(boolean isExistingUser) {
		this.isExistingUser = isExistingUser;
	}

	/**
	 * Returns the live map, not a copy; there is no setter, so entries are added through this
	 * reference.
	 */
	public Map<String, String> getExtraProperties() {
		return extraProperties;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public CheckRun getPreviousCheckRun() {
		return previousCheckRun;
	}
	
	public void setPreviousCheckRun(CheckRun previousCheckRun) {
		this.previousCheckRun = previousCheckRun;
	}
}
