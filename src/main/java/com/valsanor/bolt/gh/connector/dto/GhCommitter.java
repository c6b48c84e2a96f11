/*
 * The date stays a string; GhCommitDto.from copies the committer's date unparsed as the timestamp.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * Author or committer of a git commit (name, e-mail and ISO-8601 date).
 */
@Data
public class GhCommitter {

    private String name;
    private String email;
    private String date;
}
