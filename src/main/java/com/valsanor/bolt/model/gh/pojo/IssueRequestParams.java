/*
 * Describes an issue to create or update: where it goes (collection, owner and repository), its
 * text, labels, assignees and an optional comment, plus flags for confidentiality, reopening,
 * manual closing and a change of issue type.
 */
package com.valsanor.bolt.model.gh.pojo;

import com.valsanor.bolt.model.gh.DevelopmentProcess;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An issue to create or update on an SCM. The label and assignee lists start empty.
 */
@Getter
@Setter
public class IssueRequestParams {

    private String collectionId;
    private String owner;
    private String ownerId;
    private String repository;
    private String title;
    private String issueBody;
    private List<String> labels = new ArrayList<>();
    private List<String> assignees = new ArrayList<>();
    /**
     * A comment to add to the issue, if any.
     */
    private String comment;
    /**
     * The four flags are primitives and default to false when they are not set.
     */
    private boolean confidential;
    private boolean reopened;
    private boolean closedManually;
    private boolean shouldChangeIssueType;
    private DevelopmentProcess azdoDevelopmentProcess;
}
