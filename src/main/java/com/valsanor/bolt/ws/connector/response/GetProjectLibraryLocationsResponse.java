/*
 * Wraps a collection of ProjectLibraryLocations as an API response, storing the constructor's
 * argument reference without copying it.
 */
package com.valsanor.bolt.ws.connector.response;

import java.util.Collection;

public class GetProjectLibraryLocationsResponse extends ApiResponse {

	private Collection<ProjectLibraryLocations> libraryLocations;

	/**
	 * The parameter is named libraries but fills libraryLocations.
	 */
	public GetProjectLibraryLocationsResponse(
			Collection<ProjectLibraryLocations> libraries) {
		this.libraryLocations = libraries;
	}
	
	/**
	 * Leaves the formatting of each element to the collection's toString.
	 */
	@Override
	public String toString() {
		return "GetLicensesResponse{" +
				"libraryLocations=" + libraryLocations +
				'}';
	}

	public Collection<ProjectLibraryLocations> getLibraryLocations() {
		return libraryLocations;
	}

	public void setLibraryLocations(
			Collection<ProjectLibraryLocations> libraryLocations) {
		this.libraryLocations = libraryLocations;
	}
	
}
