/*
 * Fills a SupportedFileExtensions container from two parallel arrays, "sourceFileExtensions" and
 * "packageExtensions", mapping every element through WsMapperFactory as a SupportedFileExtension.
 * Both arrays go through the same steps and land in separate lists. The container itself is always
 * returned, even when both keys are absent.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.SupportedFileExtension;
import com.valsanor.bolt.model.ws.SupportedFileExtensions;

import java.util.ArrayList;
import java.util.List;

public class SupportedFileExtensionsMapper extends BaseModelMapper {
    @Override
    public SupportedFileExtensions getModel(JsonNode jsonNode) {
        SupportedFileExtensions supportedFileExtensions = new SupportedFileExtensions();

        JsonNode sourceFileExtensionsNode = jsonNode.get("sourceFileExtensions");

        // When the key is missing the setter is never called, so the field keeps whatever value
        // SupportedFileExtensions starts with.
        if (sourceFileExtensionsNode != null) {
            List<SupportedFileExtension> sourceFileExtensions = new ArrayList<SupportedFileExtension>();
            for (JsonNode node : sourceFileExtensionsNode) {
                SupportedFileExtension supportedFileExtension = WsMapperFactory.getModel(node.toString(), SupportedFileExtension.class);
                // The factory returns null when an element fails to parse, so such entries are
                // skipped instead of stored.
                if (supportedFileExtension != null) {
                    sourceFileExtensions.add(supportedFileExtension);
                }
            }
            supportedFileExtensions.setSourceFileExtensions(sourceFileExtensions);
        }
        // Package extensions follow the same steps as above, and a missing key leaves that field
        // untouched.
        JsonNode packageExtensionsNode = jsonNode.get("packageExtensions");
        if (packageExtensionsNode != null) {
            List<SupportedFileExtension> packageExtensions = new ArrayList<SupportedFileExtension>();
            for (JsonNode node : packageExtensionsNode) {
                SupportedFileExtension supportedFileExtension = WsMapperFactory.getModel(node.toString(), SupportedFileExtension.class);
                if (supportedFileExtension != null) {
                    packageExtensions.add(supportedFileExtension);
                }
            }
            supportedFileExtensions.setPackageExtensions(packageExtensions);
        }

        return supportedFileExtensions;
    }
}
