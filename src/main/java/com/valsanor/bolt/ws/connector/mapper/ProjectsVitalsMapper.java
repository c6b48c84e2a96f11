/*
 * Reads the "projectVitals" array into a list, mapping each element through WsMapperFactory with
 * ProjectVitals as the target type and skipping null results.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.ProjectVitals;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps {@link ProjectVitals}s model.
 */
public class ProjectsVitalsMapper extends BaseModelMapper {

	@Override
	public List<ProjectVitals> getModel(JsonNode jsonNode) {
		List<ProjectVitals> projects = null;

		JsonNode projectsNode = jsonNode.get("projectVitals");
		// An absent "projectVitals" key returns null rather than an empty list.
		if (projectsNode != null) {
			projects = new ArrayList<>();

			for (JsonNode projNode : projectsNode) {
				ProjectVitals project = WsMapperFactory.getModel(projNode.toString(), ProjectVitals.class);
				if (project != null) {
					projects.add(project);
				}
			}

		}

		return projects;
	}
}
