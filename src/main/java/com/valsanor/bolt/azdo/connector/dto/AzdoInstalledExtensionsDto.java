/*
 * Lists installed extensions, each keyed by publisher id and extension id; with getters only, the
 * values must be filled reflectively, and getValue may return null.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.util.List;

public class AzdoInstalledExtensionsDto {

    private List<InstalledExtension> value;

    public static class InstalledExtension {
        private String publisherId;
        private String extensionId;

        public String getPublisherId() {
            return publisherId;
        }

        public String getExtensionId() {
            return extensionId;
        }
    }

    public List<InstalledExtension> getValue() {
        return value;
    }
}
