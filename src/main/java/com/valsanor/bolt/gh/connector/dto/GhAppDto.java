/*
 * Permissions are kept as a string-to-string map and events as a set of names; owner reuses
 * GhAccountDto.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.Map;
import java.util.Set;
import lombok.Data;

/**
 * The GitHub App as GET /app returns it.
 */
@Data
public class GhAppDto {

    private Long id;
    private String slug;
    private String name;
    private GhAccountDto owner;
    private String html_url;
    private Map<String, String> permissions;
    private Set<String> events;
}
