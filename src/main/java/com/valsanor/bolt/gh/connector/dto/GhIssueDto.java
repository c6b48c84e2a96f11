/*
 * Holds an issue, or a pull request listed as an issue, with its labels and timestamps. Field
 * names follow the JSON keys, so they stay in snake_case.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.List;
import lombok.Data;

/**
 * An issue as the issues and search endpoints and the issues webhook send it. pull_request is set
 * only for items that are pull requests.
 */
@Data
public class GhIssueDto {

    private Long id;
    private String node_id;
    private String url;
    private String html_url;
    /**
     * An Integer here, while GhPullRequestDto keeps its number as text.
     */
    private Integer number;
    private String state;
    private String title;
    private String body;
    private GhAccountDto user;
    private List<GhLabelDto> labels;
    private GhPullRequestDto pull_request;
    private String created_at;
    private String updated_at;
    private String closed_at;
}
