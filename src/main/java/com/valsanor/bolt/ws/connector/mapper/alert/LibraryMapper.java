/*
 * Builds a Library from its JSON object, scalar fields first and then four arrays. Licenses,
 * vulnerabilities and nested dependencies go back through WsMapperFactory by class, so the
 * dependency tree is followed as deep as the JSON nests it. Locations are built here directly.
 */
package com.valsanor.bolt.ws.connector.mapper.alert;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.License;
import com.valsanor.bolt.model.ws.Location;
import com.valsanor.bolt.model.ws.VulnerabilityAlert;
import com.valsanor.bolt.ws.connector.mapper.BaseModelMapper;
import com.valsanor.bolt.ws.connector.mapper.WsMapperFactory;

/**
 * Maps {@link Library} model: "keyUuid", "keyId", "filename", "name", "groupId", "artifactId",
 * "version", "type", "languages", "description", "homepage", and the arrays "licenses", "locations" (each {"path",
 * "dependencyFile"}), "vulnerabilities" and "dependencies" (libraries, for a hierarchy).
 */
public class LibraryMapper extends BaseModelMapper<Library> {

	/**
	 * Returns null when "keyUuid" is absent.
	 */
	@Override
	public Library getModel(JsonNode jsonNode) {
		Library library = null;

		String keyUuid = getNodeString(jsonNode, "keyUuid");
		if (keyUuid != null) {
			library = new Library();
			library.setKeyUuid(keyUuid);
			library.setKeyId(getNodeInt(jsonNode, "keyId"));
			library.setFilename(getNodeString(jsonNode, "filename"));
			library.setName(getNodeString(jsonNode, "name"));
			library.setGroupId(getNodeString(jsonNode, "groupId"));
			library.setArtifactId(getNodeString(jsonNode, "artifactId"));
			// The JSON "version" field lands in the library's versionId.
			library.setVersionId(getNodeString(jsonNode, "version"));
			library.setType(getNodeString(jsonNode, "type"));
			library.setLanguages(getNodeString(jsonNode, "languages"));
			library.setDescription(getNodeString(jsonNode, "description"));
			library.setHomepage(getNodeString(jsonNode, "homepage"));

			JsonNode licensesNode = jsonNode.get("licenses");
			if (licensesNode != null) {
				for (JsonNode licenseNode : licensesNode) {
					License license = WsMapperFactory.getModel(licenseNode.toString(), License.class);
					if (license != null) {
						// Adds straight to the list the getter returns, so Library must hand out a
						// non-null, mutable list. Licenses that map to null, such as ones without
						// a "name", are dropped.
						library.getLicenses().add(license);
					}
				}
			}

			JsonNode locationsNode = jsonNode.get("locations");
			if (locationsNode != null) {
				for (JsonNode locationNode : locationsNode) {
					// Every location element is kept, even when both "path" and "dependencyFile"
					// are missing.
					Location location = new Location();
					location.setPath(getNodeString(locationNode, "path"));
					location.setDependencyFile(getNodeString(locationNode, "dependencyFile"));
					library.getLocations().add(location);
				}
			}

			JsonNode vulnerabilitiesNode = jsonNode.get("vulnerabilities");
			if (vulnerabilitiesNode != null) {
				for (JsonNode vulnerabilityNode : vulnerabilitiesNode) {
					VulnerabilityAlert vulnerability = WsMapperFactory.getModel(vulnerabilityNode.toString(), VulnerabilityAlert.class);
					if (vulnerability != null) {
						library.getVulnerabilities().add(vulnerability);
					}
				}
			}

			JsonNode dependenciesNode = jsonNode.get("dependencies");
			if (dependenciesNode != null) {
				for (JsonNode dependencyNode : dependenciesNode) {
					// Each dependency is mapped as a full Library, with its own licenses,
					// locations and further dependencies, before it is added here. A dependency
					// that maps to null is skipped.
					Library dependency = WsMapperFactory.getModel(dependencyNode.toString(), Library.class);
					if (dependency != null) {
						library.getDependencies().add(dependency);
					}
				}
			}
		}

		return library;
	}
}
