/*
 * The counts are Integers; the base and merge-base commits reuse GhCommitInfoDto, and status is
 * kept as text.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * GET /repos/{o}/{r}/compare/{base}...{head}.
 */
@Data
public class GhCompareResultDto {

    private String url;
    private String html_url;
    private String status;
    private Integer ahead_by;
    private Integer behind_by;
    private Integer total_commits;
    private GhCommitInfoDto base_commit;
    private GhCommitInfoDto merge_base_commit;
}
