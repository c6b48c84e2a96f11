/*
 * Holds the parameters for fetching a project's alerts of one type: the alert type, the project
 * token and two optional flags, all of which setters can change.
 */
package com.valsanor.bolt.ws.connector.request.params;

public class GetProjectAlertsByTypeRequestParams {
	
	private String alertType;
	private String projectToken;
	private Boolean reachability;
	private Boolean extractFixVersionFromExtraData;
	
	/**
	 * The primitive flag is autoboxed, so reachability is non-null after either constructor.
	 * extractFixVersionFromExtraData is not set here and stays null until its setter is called.
	 */
	public GetProjectAlertsByTypeRequestParams(String alertType, String projectToken, boolean reachability) {
		this.alertType = alertType;
		this.projectToken = projectToken;
		this.reachability = reachability;
	}
	
	/**
	 * Defaults reachability to false.
	 */
	public GetProjectAlertsByTypeRequestParams(String alertType, String projectToken) {
		this(alertType, projectToken, false);		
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
