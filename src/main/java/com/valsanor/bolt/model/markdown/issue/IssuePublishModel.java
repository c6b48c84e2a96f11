/*
 * Holds what an issue body template needs and tells whether that template is vulnerability based.
 * The type comes from the parent MarkdownModel; the other fields are set through setters.
 */
package com.valsanor.bolt.model.markdown.issue;

import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.common.markdown.MarkdownModel;

import lombok.Getter;
import lombok.Setter;

/**
 * Everything an issue body template reads: the issue, the commit it was found in, and how many
 * alerts to leave out when the body is too long for the SCM.
 */
@Getter
@Setter
public class IssuePublishModel extends MarkdownModel {
    private LorleRixIssue lorleRixIssue;
    private String commitUrl;
    private String commitId;
    private boolean existingUser;
    private EnvironmentType environmentType;
    private int numberOfAlertsToIgnore;

    public IssuePublishModel(IssueMarkdownType markdownType) {
        super(markdownType);
    }

    /**
     * True for the vulnerability templates, whose bodies mark the vulnerable libraries.
     */
    public boolean isVulnerabilityBased() {
        // getType() is checked with instanceof first, so a null type or any other MarkdownType
        // yields false instead of a cast error.
        return getType() instanceof IssueMarkdownType && ((IssueMarkdownType) getType()).isVulnerabilityBased();
    }
}
