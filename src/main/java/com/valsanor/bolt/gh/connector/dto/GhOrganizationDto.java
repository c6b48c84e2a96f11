/*
 * Holds an organization's id, login, links and description, with fields named exactly as the JSON
 * keys.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * A GitHub organization.
 */
@Data
public class GhOrganizationDto {

    private Long id;
    private String login;
    private String node_id;
    private String url;
    private String description;
}
