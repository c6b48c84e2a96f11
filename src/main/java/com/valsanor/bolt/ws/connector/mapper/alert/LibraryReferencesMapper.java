/*
 * Turns the reference list of a library response into LibraryReference objects that hold only a
 * URL.
 */
package com.valsanor.bolt.ws.connector.mapper.alert;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.LibraryReference;
import com.valsanor.bolt.ws.connector.mapper.BaseModelMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the "references" array (each {"url"}); null when it is absent.
 */
public class LibraryReferencesMapper extends BaseModelMapper<List<LibraryReference>> {

	@Override
	public List<LibraryReference> getModel(JsonNode jsonNode) {
		List<LibraryReference> references = null;
		JsonNode referencesNode = jsonNode.get("references");
		if (referencesNode != null) {
			references = new ArrayList<>();
			for (JsonNode referenceNode : referencesNode) {
				// Each element yields a reference even when its "url" is missing, so for an array
				// the list size always equals the array size.
				LibraryReference reference = new LibraryReference();
				reference.setUrl(getNodeString(referenceNode, "url"));
				references.add(reference);
			}
		}
		return references;
	}
}
