/*
 * A check suite with its head branch and sha, status, conclusion, and the before and after fields,
 * all strings except the Long id.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * The check suite of a check_suite webhook.
 */
@Data
public class GhCheckSuiteDto {

    private Long id;
    private String head_branch;
    private String head_sha;
    private String status;
    private String conclusion;
    private String before;
    private String after;
}
