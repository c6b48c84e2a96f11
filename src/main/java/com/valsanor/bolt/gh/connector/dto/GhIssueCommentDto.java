/*
 * Holds a comment as GitHub returns it: ids, links, text, author and timestamps. Field names
 * follow the JSON keys, so renaming one stops it being read.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * A comment on an issue or on the conversation of a pull request.
 */
@Data
public class GhIssueCommentDto {

    private Long id;
    private String node_id;
    private String url;
    private String html_url;
    private String issue_url;
    private String body;
    private GhAccountDto user;
    private String created_at;
    private String updated_at;
}
