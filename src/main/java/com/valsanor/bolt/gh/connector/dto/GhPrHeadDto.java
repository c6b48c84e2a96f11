/*
 * Holds the branch a pull request brings in: its label, branch name, head commit SHA and
 * repository.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * The head side of a pull request; repo is the fork for pull requests from forks.
 */
@Data
public class GhPrHeadDto {

    private String label;
    private String ref;
    private String sha;
    private GhRepositoryDto repo;
}
