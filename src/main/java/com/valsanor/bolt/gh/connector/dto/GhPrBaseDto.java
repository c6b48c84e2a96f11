/*
 * Holds the branch a pull request targets: its name, its head commit and its repository.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * The base side of a pull request.
 */
@Data
public class GhPrBaseDto {

    private String label;
    private String ref;
    private String sha;
    private GhRepositoryDto repo;
}
