/*
 * Adds no state or behavior to ProductLibraryLocations. Its constructor forwards name, keyId and
 * keyUuid unchanged to the parent.
 */
package com.valsanor.bolt.ws.connector.response;

public class ProjectLibraryLocations extends ProductLibraryLocations {

	private static final long serialVersionUID = -2058139341222311756L;

	public ProjectLibraryLocations(String name, Integer keyId, String keyUuid) {
		super(name, keyId, keyUuid);
	}

}
