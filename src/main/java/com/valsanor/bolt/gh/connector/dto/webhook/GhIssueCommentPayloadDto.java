/*
 * Holds an issue_comment event: the action, the comment, the issue it is on, and the repository,
 * organization and sender. Lombok equality ignores the fields of GhWebHookPayloadDto.
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhCommentDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueDto;
import com.valsanor.bolt.gh.connector.dto.GhOrganizationDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Payload of the issue_comment webhook (comments on issues and on pull request conversations).
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class GhIssueCommentPayloadDto extends GhWebHookPayloadDto {

    private String action;
    /**
     * For a comment on a pull request, this issue carries a pull_request value, which tells the
     * two kinds apart.
     */
    private GhIssueDto issue;
    private GhCommentDto comment;
    private GhRepositoryDto repository;
    private GhOrganizationDto organization;
    private GhAccountDto sender;
}
