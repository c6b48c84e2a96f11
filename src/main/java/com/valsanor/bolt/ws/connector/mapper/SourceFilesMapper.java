/*
 * Collects the entries of the "sourceFiles" array and sends each one back through WsMapperFactory
 * as a SourceFile, so that SourceFileMapper decides which entries survive.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.SourceFile;

import java.util.ArrayList;
import java.util.List;

public class SourceFilesMapper extends BaseModelMapper<List<SourceFile>> {
    @Override
    public List<SourceFile> getModel(JsonNode jsonNode) {
        List<SourceFile> sourceFiles = null;
        JsonNode sourceFilesNode = jsonNode.get("sourceFiles");
        // A missing key gives null, not an empty list, while an empty array gives an empty list.
        if (sourceFilesNode != null) {
            sourceFiles = new ArrayList<SourceFile>();
            for (JsonNode sourceFileNode : sourceFilesNode) {
                SourceFile sourceFile = WsMapperFactory.getModel(sourceFileNode.toString(), SourceFile.class);
                // Example: [{"sha1":"a1"},{"sha1":""}] yields one SourceFile, since the blank sha1
                // maps to null and is skipped here.
                if (sourceFile != null) {
                    sourceFiles.add(sourceFile);
                }
            }
        }

        return sourceFiles;
    }
}
