/*
 * Requests a project's alerts of one type, holding the alert type, the project token and three
 * Boolean options. The constructor takes reachability and the fix-version flag from the caller but
 * always starts sourceFiles at true. Setters can change any field afterwards.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetProjectAlertsByTypeRequest extends BaseWsRequest{
	private static final String GET_PROJECT_ALERTS_BY_TYPE = "getProjectAlertsByType";
	private String alertType;
	private String projectToken;
	/**
	 * Boxed Boolean, so the setter can make it null; the constructor always sets it to true.
	 */
	private Boolean sourceFiles;
	private Boolean reachability;
	private Boolean extractFixVersionFromExtraData;

	/**
	 * reachability and extractFixVersionFromExtraData are boxed, so passing null leaves those
	 * fields null rather than false.
	 */
	public GetProjectAlertsByTypeRequest(String userKey, String alertType, String projectToken, Boolean reachability, Boolean extractFixVersionFromExtraData) {
		super(GET_PROJECT_ALERTS_BY_TYPE, userKey);
		this.alertType = alertType;
		this.projectToken = projectToken;
		this.sourceFiles = true;
		this.reachability = reachability;
		this.extractFixVersionFromExtraData = extractFixVersionFromExtraData;
	}

	public String getAlertType() {
		return alertType;
	}

	public void setAlertType(String alertType) {
		this.alertType = alertType;
	}

	public String getProjectToken() {
		return projectToken;
	}

	public void setProjectToken(String projectToken) {
		this.projectToken = projectToken;
	}

	public Boolean getSourceFiles() {
		return sourceFiles;
	}

	public void setSourceFiles(Boolean sourceFiles) {
		this.sourceFiles = sourceFiles;
	}

	public Boolean getReachability() {
		return reachability;
	}

	public void setReachability(Boolean reachability) {
		this.reachability = reachability;
	}

	public Boolean getExtractFixVersionFromExtraData() {
		return extractFixVersionFromExtraData;
	}

	public void setExtractFixVersionFromExtraData(Boolean extractFixVersionFromExtraData) {
		this.extractFixVersionFromExtraData = extractFixVersionFromExtraData;
	}
}
