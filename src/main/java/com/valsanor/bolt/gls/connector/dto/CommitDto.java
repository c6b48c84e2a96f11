/*
 * Carries a commit's id, title, message, author and committer data, commit date and web link. The
 * snake_case field names are the JSON keys themselves, so renaming a field stops it from being
 * filled.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A commit as the repository commits and merge request commits endpoints return it. Dates stay
 * ISO-8601 strings.
 */
@Getter
@Setter
public class CommitDto {

    private String id;
    private String title;
    private String message;
    private String author_name;
    private String author_email;
    private String committer_name;
    private String committer_email;
    private String committed_date;
    private String web_url;
}
