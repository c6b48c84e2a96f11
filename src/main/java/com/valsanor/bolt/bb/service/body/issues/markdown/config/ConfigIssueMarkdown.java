/*
 * Builds the HTML body of a configuration error issue from the ConfigIssue held by the publish
 * model: a notice, an extra sentence when the workflow is stopped, then one escaped list item per
 * error.
 */
package com.valsanor.bolt.bb.service.body.issues.markdown.config;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.config.ConfigIssue;
import com.valsanor.common.markdown.Markdown;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Body of a configuration error issue: the notice and one list item per error.
 */
public class ConfigIssueMarkdown implements Markdown {

    /**
     * Set once in the constructor; createMarkdown reads the issue from it on each call.
     */
    private IssuePublishModel issuePublishModel;

    public ConfigIssueMarkdown(IssuePublishModel issuePublishModel) {
        this.issuePublishModel = issuePublishModel;
    }

    @Override
    public String createMarkdown() {
        // The issue must be a ConfigIssue, or this cast throws ClassCastException.
        ConfigIssue model = (ConfigIssue) issuePublishModel.getLorleRixIssue();
        StringBuilder sb = new StringBuilder();
        sb.append("<p>There is an error with this repository's configuration file that needs to be fixed.");
        // The precaution sentence is added only when the issue asks to stop the workflow, inside
        // the same paragraph.
        if (model.isShouldStopWorkFlow()) {
            sb.append(" As a precaution, scans will stop until it is resolved.");
        }
        sb.append("</p>\n<p>Errors:</p>\n<ul>\n");
        // A null error list throws NullPointerException here; an empty one gives an empty list.
        for (String errorMessage : model.getErrors()) {
            // Each message is HTML-escaped so characters like < or & show as text instead of
            // markup.
            sb.append("<li>").append(StringEscapeUtils.escapeHtml4(errorMessage)).append("</li>\n");
        }
        sb.append("</ul>\n");
        return sb.toString();
    }
}
