/*
 * Carries a new issue's title, body, assignees, labels and state for a create request. The lists
 * have getters but no setters, so assignees and labels are added through the returned lists, which
 * the constructor creates empty and mutable.
 */
package com.valsanor.bolt.gh.connector.dto.request;

import java.util.ArrayList;
import java.util.List;

public class GhCreateIssueDto {

    private String title;
    private String body;
    private List<String> assignees;
    private List<String> labels;

    private String state;

    public GhCreateIssueDto(String title, String issueBody) {
        this.title = title;
        this.body = issueBody;
        this.assignees = new ArrayList<>();
        this.labels = new ArrayList<>();

        // Every new object starts as "open"; only setState changes it afterwards.
        this.state = "open";
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String issueBody) {
        this.body = issueBody;
    }

    public List<String> getAssignees() {
        return assignees;
    }

    public List<String> getLabels() {
        return labels;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
