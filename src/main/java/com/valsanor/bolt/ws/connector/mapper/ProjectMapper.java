/*
 * Maps a JSON node to a Project, or returns null when it lacks a projectToken. The name, uuid, id
 * and request token are copied, and a nested product is mapped through WsMapperFactory. The uuid
 * and the id each try a short key before a prefixed one.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.Project;

/**
 * Maps {@link Project} model.
 */
public class ProjectMapper extends BaseModelMapper {

	@Override
	public Project getModel(JsonNode jsonNode) {

		Project project = null;

		String projectToken = getNodeString(jsonNode, "projectToken");
		if (projectToken != null) {
			project = new Project();
			project.setToken(projectToken);

			String projectName = getNodeString(jsonNode, "projectName");
			project.setName(projectName);

			String projectUuid = getNodeString(jsonNode, "uuid");
			if (projectUuid == null) {
				projectUuid = getNodeString(jsonNode, "projectUuid");
			}
			project.setUuid(projectUuid);

			String projectId = getNodeString(jsonNode, "id");
			// "id" is tried first, then "projectId"; the result is set even if both are null.
			if (projectId == null) {
				projectId = getNodeString(jsonNode, "projectId");
			}
			project.setId(projectId);

			String requestToken = getNodeString(jsonNode, "requestToken");
			project.setRequestToken(requestToken);

			JsonNode productNode = jsonNode.get("product");
			// setProduct is called only when a product node exists.
			if (productNode != null) {
				Product product = WsMapperFactory.getModel(productNode.toString(), Product.class);
				project.setProduct(product);
			}
		}

		return project;
	}

}
