/*
 * Lombok bean naming a settings file by type and path, plus its environment variables; unlike the
 * cached form it holds no content, only where to read it.
 */
package com.valsanor.bolt.model.settings.repo;

import java.util.Map;

import lombok.Data;

/**
 * A dependency manager settings file of the repository (e.g. a Maven settings.xml) that the scan
 * should use, with the environment variables it needs.
 */
@Data
public class DependencyManagerSettingsFile {

    private String type;
    private String path;
    private Map<String, String> envVars;
}
