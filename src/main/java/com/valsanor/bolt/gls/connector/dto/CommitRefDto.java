/*
 * Pairs a ref's type with its name, both kept as the raw JSON strings.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A branch or tag that holds a commit (repository/commits/:sha/refs).
 */
@Getter
@Setter
public class CommitRefDto {

    private String type;
    private String name;
}
