/*
 * Builds a ProjectInventory from a JSON node. The "projectVitals" object and each element of the
 * "libraries" array are re-serialized and mapped through WsMapperFactory.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.ProjectInventory;
import com.valsanor.bolt.model.ws.ProjectVitals;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps {@link ProjectInventory} model.
 */
public class ProjectInventoryMapper extends BaseModelMapper {

	@Override
	public ProjectInventory getModel(JsonNode jsonNode) {

		ProjectInventory projectInventory = new ProjectInventory();

		JsonNode projectVitals = jsonNode.get("projectVitals");
		if (projectVitals != null) {
			ProjectVitals vitals = WsMapperFactory.getModel(projectVitals.toString(), ProjectVitals.class);
			projectInventory.setProjectVitals(vitals);
		}

		JsonNode libraries = jsonNode.get("libraries");
		if (libraries != null) {
			List<Library> libs = new ArrayList<>();

			for (JsonNode lib : libraries) {
				Library library = WsMapperFactory.getModel(lib.toString(), Library.class);
				if (library != null) {
					libs.add(library);
				}
			}

			// Libraries are appended to the list the inventory already holds instead of replacing
			// it, with null results filtered out first. getLibraries must therefore return a
			// non-null mutable list.
			projectInventory.getLibraries().addAll(libs);
		}

		return projectInventory;
	}

}
