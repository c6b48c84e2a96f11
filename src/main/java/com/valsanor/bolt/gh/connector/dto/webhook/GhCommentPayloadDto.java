/*
 * Holds a pull request review comment event with the comment, its pull request and where it
 * happened. Lombok equality ignores the fields of GhWebHookPayloadDto.
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhCommentDto;
import com.valsanor.bolt.gh.connector.dto.GhOrganizationDto;
import com.valsanor.bolt.gh.connector.dto.GhPullRequestDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import java.util.Map;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Payload of the pull_request_review_comment webhook. changes holds the previous body of an edit.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class GhCommentPayloadDto extends GhWebHookPayloadDto {

    private String action;
    private GhCommentDto comment;
    private GhPullRequestDto pull_request;
    /**
     * Keyed by the name of the changed field; each entry reuses the change type from
     * GhIssuesPayloadDto.
     */
    private Map<String, GhIssuesPayloadDto.GhPropertyChange> changes;
    private GhRepositoryDto repository;
    private GhOrganizationDto organization;
    private GhAccountDto sender;
}
