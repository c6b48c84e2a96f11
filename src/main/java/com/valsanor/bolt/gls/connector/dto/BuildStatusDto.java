/*
 * Holds one commit status: the commit SHA, ref, state, name, link and description, with fields
 * named as the JSON keys.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A commit status as the statuses endpoints return it. created_at is an ISO-8601 string.
 */
@Getter
@Setter
public class BuildStatusDto {

    private Long id;
    private String sha;
    private String ref;
    private String status;
    private String name;
    private String target_url;
    private String description;
    private String created_at;
}
