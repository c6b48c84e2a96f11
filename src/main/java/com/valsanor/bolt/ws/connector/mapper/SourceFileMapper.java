/*
 * Turns one source-file JSON object into a SourceFile keyed on its sha1. An object whose sha1
 * fails the isNotBlank check yields null, which the list mapper relies on to drop that entry.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.common.utils.StringUtils;

public class SourceFileMapper extends BaseModelMapper {

    @Override
    public SourceFile getModel(JsonNode jsonNode) {
        SourceFile sourceFile = null;
        String sha1 = getNodeString(jsonNode, "sha1");
        // Without a usable sha1 no model is built, so name, path and localPath are not read at
        // all.
        if (StringUtils.isNotBlank(sha1)) {
            sourceFile = new SourceFile();
            sourceFile.setSha1(sha1);
            String name = getNodeString(jsonNode, "name");
            sourceFile.setName(name);
            String path = getNodeString(jsonNode, "path");
            sourceFile.setPath(path);
            String localPath = getNodeString(jsonNode, "localPath");
            sourceFile.setLocalPath(localPath);
        }

        return sourceFile;
    }
}
