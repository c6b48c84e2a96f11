/*
 * Carries an issue's identity, text, state, link, labels and timestamps. closed_at stays null when
 * the answer leaves it out or sends null.
 */
package com.valsanor.bolt.gls.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An issue as the issues endpoints return it. iid is the project-scoped number; labels are plain
 * names; dates stay ISO-8601 strings.
 */
@Getter
@Setter
public class IssueDto {

    private Long id;
    private Integer iid;
    private String title;
    private String description;
    private String state;
    private String web_url;
    private List<String> labels;
    private String created_at;
    private String updated_at;
    private String closed_at;
}
