/*
 * Lombok-backed holder of the server version string and display name from the application
 * properties call.
 */
package com.valsanor.bolt.bb.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of GET rest/api/1.0/application-properties; version is e.g. "8.19.1".
 */
@Getter
@Setter
public class ApplicationPropertiesDto {

    private String version;
    private String displayName;
}
