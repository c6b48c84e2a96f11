/*
 * Holds one branch whose head is the queried commit: the branch name and that commit.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * One branch of GET /repos/{o}/{r}/commits/{sha}/branches-where-head.
 */
@Data
public class GhHeadCommitBranchDto {

    private String name;
    private GhCommitInfoDto commit;
}
