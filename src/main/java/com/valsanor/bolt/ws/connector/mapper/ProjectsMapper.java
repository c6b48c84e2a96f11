/*
 * Maps the "projects" array into a list of Project objects, each produced by WsMapperFactory from
 * its element's JSON text, and drops null results.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps {@link Project}s model.
 */
public class ProjectsMapper extends BaseModelMapper {

	@Override
	public List<Project> getModel(JsonNode jsonNode) {
		List<Project> projects = null;

		JsonNode projectsNode = jsonNode.get("projects");
		// No "projects" key means a null return, while an empty array means an empty list.
		if (projectsNode != null) {
			projects = new ArrayList<>();

			for (JsonNode projNode : projectsNode) {
				Project project = WsMapperFactory.getModel(projNode.toString(), Project.class);
				if (project != null) {
					projects.add(project);
				}
			}

		}

		return projects;
	}
}
