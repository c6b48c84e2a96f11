/*
 * Wraps an ordered list of ApiLibraryInfo as an API response. The constructor and the setter store
 * the list reference as given.
 */
package com.valsanor.bolt.ws.connector.response;

import java.util.List;

public class GetProjectHierarchyResponse extends ApiResponse {

	private List<ApiLibraryInfo> libraries;

	public GetProjectHierarchyResponse(List<ApiLibraryInfo> libraries) {
		this.libraries = libraries;
	}

	public List<ApiLibraryInfo> getLibraries() {
		return libraries;
	}
	
	public void setLibraries(List<ApiLibraryInfo> libraries) {
		this.libraries = libraries;
	}

}
