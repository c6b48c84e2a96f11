/*
 * Mutable holder for one build status; Lombok generates a getter and setter for each string field,
 * so the object can be read or filled field by field.
 */
package com.valsanor.bolt.bb.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A commit build status. summary is not part of the REST status; the plugin servlet keeps it
 * for the status url.
 */
@Getter
@Setter
public class BuildStatusDto {

    private String state;
    private String key;
    private String name;
    private String url;
    private String description;
    private String summary;
}
