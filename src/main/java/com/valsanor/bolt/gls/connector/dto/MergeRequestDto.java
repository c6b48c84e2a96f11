/*
 * Carries a merge request's ids, text, state, link and timestamps as strings; closed_at and
 * merged_at stay null unless the answer fills them.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A merge request as the merge requests endpoints return it. iid is the project-scoped number.
 */
@Getter
@Setter
public class MergeRequestDto {

    private Long id;
    private Long iid;
    private String title;
    private String description;
    private String state;
    private String web_url;
    private String created_at;
    private String updated_at;
    private String closed_at;
    private String merged_at;
}
