/*
 * Wraps a collection of PartnerProjectInfo as an API response. The constructor keeps the given
 * reference, and toString prints it inside GetAllProjectsResponse{projects=...}.
 */
package com.valsanor.bolt.ws.connector.response;

import java.util.Collection;

public class GetAllProjectsResponse extends ApiResponse {
	
	private Collection<PartnerProjectInfo> projects;

	public GetAllProjectsResponse(Collection<PartnerProjectInfo> projects) {
		this.projects = projects;
	}
	
	@Override
	public String toString() {
		return "GetAllProjectsResponse{" +
				"projects=" + projects +
				'}';
	}
	
	public Collection<PartnerProjectInfo> getProjects() {
		return projects;
	}

	public void setProjects(Collection<PartnerProjectInfo> projects) {
		this.projects = projects;
	}

}
