/*
 * Wraps a list of GhIssueDto that starts empty. The getter returns the live list, and the setter
 * replaces it.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.ArrayList;
import java.util.List;

public class GhIssuesDto {

    private List<GhIssueDto> issues = new ArrayList<>();

    public List<GhIssueDto> getIssues() {
        return issues;
    }
    public void setIssues(List<GhIssueDto> issues) {
        this.issues = issues;
    }

}
