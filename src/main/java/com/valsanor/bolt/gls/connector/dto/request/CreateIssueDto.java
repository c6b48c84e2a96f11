/*
 * Builds a new issue body from a title and a description. Callers can add to the labels list the
 * constructor creates without a null check.
 */
package com.valsanor.bolt.gls.connector.dto.request;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of POST projects/:id/issues. labels starts as an empty list.
 */
@Getter
@Setter
public class CreateIssueDto {

    private String title;
    private String description;
    private List<String> labels;
    /**
     * A primitive boolean, so confidential is always present in the body and is false unless set.
     */
    private boolean confidential;

    public CreateIssueDto(String title, String description) {
        this.title = title;
        this.description = description;
        this.labels = new ArrayList<>();
    }
}
