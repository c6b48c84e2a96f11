/*
 * Maps the "libraries" array, or "libraryLocations" when the first is absent, into a list of
 * Library through WsMapperFactory, dropping null results. If "libraries" exists, even empty,
 * "libraryLocations" is not consulted; with neither present, null is returned.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.Library;

import java.util.ArrayList;
import java.util.List;

public class LibrariesMapper extends BaseModelMapper<List<Library>> {

	@Override
	public List<Library> getModel(JsonNode jsonNode) {
		
		List<Library> libraries = null;
		
		JsonNode librariesNode = jsonNode.get("libraries");
		
		// Fall back to the library locations node
		if (librariesNode == null) {
			librariesNode = jsonNode.get("libraryLocations");
		}
		
		if (librariesNode != null) {
			libraries = new ArrayList<>();
			for (JsonNode libraryNode : librariesNode) {
				Library library = WsMapperFactory.getModel(libraryNode.toString(), Library.class);
				if (library != null) {
					libraries.add(library);
				}
			}
		}

		return libraries;
	}
}
