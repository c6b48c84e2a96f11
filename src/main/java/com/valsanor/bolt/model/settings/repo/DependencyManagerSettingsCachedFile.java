/*
 * Cached form of a settings file: it carries the content read from the repository, not just a
 * path, with its type and environment variables.
 */
package com.valsanor.bolt.model.settings.repo;

import java.util.Map;

import lombok.Data;

/**
 * A dependency manager settings file as read from the repository and handed to the scanner.
 */
@Data
public class DependencyManagerSettingsCachedFile {

    private String type;
    private String fileName;
    private String content;
    private Map<String, String> envVars;

    public DependencyManagerSettingsCachedFile(String type, String fileName, String content, Map<String, String> envVars) {
        this.type = type;
        this.fileName = fileName;
        this.content = content;
        this.envVars = envVars;
    }
}
