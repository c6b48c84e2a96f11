/*
 * Builds a SupportedFileExtension from one JSON object by copying its extension and gathering the
 * entries of its "languages" array. Unlike the source-file mapper, it never returns null.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.SupportedFileExtension;

import java.util.HashSet;
import java.util.Set;

public class SupportedFileExtensionMapper extends BaseModelMapper {

    @Override
    public SupportedFileExtension getModel(JsonNode jsonNode) {
        SupportedFileExtension supportedFileExtension = new SupportedFileExtension();
        String extension = getNodeString(jsonNode, "extension");
        supportedFileExtension.setExtension(extension);
        getNodeString(jsonNode, "type");
        // A HashSet collapses repeated languages and drops their order. A missing "languages" key
        // still leaves an empty set rather than null.
        Set<String> languages = new HashSet<>();
        JsonNode languagesNode = jsonNode.get("languages");
        if (languagesNode != null) {
            for (JsonNode langNode : languagesNode) {
                languages.add(langNode.asText());
            }
        }
        supportedFileExtension.setLanguages(languages);
        return supportedFileExtension;
    }

}
