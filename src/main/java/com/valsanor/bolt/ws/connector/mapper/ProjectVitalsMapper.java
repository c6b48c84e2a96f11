/*
 * Copies seven string fields of a JSON node into a new ProjectVitals: the product name, id, name,
 * token, request token, creation date and last updated date. No field is required, because the
 * object is built before any field is read.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.ProjectVitals;

/**
 * Maps {@link ProjectVitals} model.
 */
public class ProjectVitalsMapper extends BaseModelMapper {

	@Override
	public ProjectVitals getModel(JsonNode jsonNode) {

		ProjectVitals projectVitals = new ProjectVitals();

		String productName = getNodeString(jsonNode, "productName");
		projectVitals.setProductName(productName);

		// Unlike the project mapper, "id" has no fallback key here.
		String id = getNodeString(jsonNode, "id");
		projectVitals.setId(id);

		String name = getNodeString(jsonNode, "name");
		projectVitals.setName(name);

		String token = getNodeString(jsonNode, "token");
		projectVitals.setToken(token);

		String requestToken = getNodeString(jsonNode, "requestToken");
		projectVitals.setRequestToken(requestToken);

		String creationDate = getNodeString(jsonNode, "creationDate");
		projectVitals.setCreationDate(creationDate);

		String lastUpdatedDate = getNodeString(jsonNode, "lastUpdatedDate");
		projectVitals.setLastUpdatedDate(lastUpdatedDate);

		return projectVitals;
	}

}
