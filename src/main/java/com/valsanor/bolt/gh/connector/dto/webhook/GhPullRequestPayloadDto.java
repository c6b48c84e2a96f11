/*
 * Holds a pull_request event: the action, the pull request, its repository and the sender. Lombok
 * equality ignores the fields of GhWebHookPayloadDto.
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhPullRequestDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Payload of the pull_request webhook. before and after are sent with the synchronize action.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class GhPullRequestPayloadDto extends GhWebHookPayloadDto {

    private String action;
    /**
     * Kept as text, as GhPullRequestDto keeps its number.
     */
    private String number;
    private GhPullRequestDto pull_request;
    private GhRepositoryDto repository;
    private GhAccountDto sender;
    /**
     * The head commit SHAs before and after the push that triggered a synchronize.
     */
    private String before;
    private String after;
}
