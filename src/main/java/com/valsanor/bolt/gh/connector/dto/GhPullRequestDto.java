/*
 * Holds a pull request as the API and the webhooks send it, with both branch ends, labels and
 * lifecycle timestamps.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.List;
import lombok.Data;

/**
 * A pull request. The number is read as text, as the models keep it.
 */
@Data
public class GhPullRequestDto {

    private Long id;
    private String node_id;
    private String number;
    private String url;
    private String html_url;
    private String state;
    private String title;
    private String body;
    private GhAccountDto user;
    private GhPrHeadDto head;
    private GhPrBaseDto base;
    private List<GhLabelDto> labels;
    private String created_at;
    private String updated_at;
    private String closed_at;
    /**
     * Set only when the pull request was merged, so a closed pull request without it was closed
     * unmerged.
     */
    private String merged_at;
}
