/*
 * Field names mirror the JSON keys, snake_case included; id is a Long, and GhCommitDto.from fills
 * name, email, id, login and username when it builds one.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * A GitHub user or organization account, as the REST API and the webhook payloads send it.
 * Push payloads carry name, email and username for commit authors instead of login.
 */
@Data
public class GhAccountDto {

    private Long id;
    private String login;
    private String node_id;
    private String type;
    private String url;
    private String html_url;
    private String name;
    private String email;
    private String username;
}
