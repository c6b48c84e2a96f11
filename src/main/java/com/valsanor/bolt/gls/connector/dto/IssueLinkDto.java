/*
 * Pairs a source issue with a target issue; both references are null until set, and nothing here
 * checks that they differ.
 */
package com.valsanor.bolt.gls.connector.dto;

public class IssueLinkDto {
    private IssueDto source_issue;
    private IssueDto target_issue;

    public IssueDto getSource_issue() {
        return source_issue;
    }

    public void setSource_issue(IssueDto source_issue) {
        this.source_issue = source_issue;
    }

    public IssueDto getTarget_issue() {
        return target_issue;
    }

    public void setTarget_issue(IssueDto target_issue) {
        this.target_issue = target_issue;
    }
}
