/*
 * Builds the issue body for a configuration-file error as plain text with a Markdown bullet list.
 * It starts with a fixed warning sentence, adds a second sentence when the issue says scans should
 * stop, then writes one bullet per error message.
 */
package com.valsanor.bolt.gls.service.body.issues.markdown.config;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.config.ConfigIssue;
import com.valsanor.common.markdown.Markdown;

public class ConfigIssueMarkdown implements Markdown {

    private IssuePublishModel issuePublishModel;

    public ConfigIssueMarkdown(IssuePublishModel issuePublishModel) {
        this.issuePublishModel = issuePublishModel;
    }

    @Override
    public String createMarkdown() {
        // The publish model must hold a ConfigIssue, or this cast throws ClassCastException.
        ConfigIssue model = (ConfigIssue) issuePublishModel.getLorleRixIssue();
        StringBuffer sb = new StringBuffer();
        sb.append("There is an error with this repository's Mend configuration file that needs to be fixed.");
        // With stop set and errors a and b, the body ends "resolved.", a blank line, "Errors:", "*
        // a" and "* b", each on its own line; an empty error list leaves only the heading.
        if (model.isShouldStopWorkFlow()) {
            sb.append(" As a precaution, scans will stop until it is resolved.");
        }
        sb.append("\n\n");
        sb.append("Errors:\n");

        for (String errorMessage : model.getErrors()) {
            sb.append("* ");
            sb.append(errorMessage);
            sb.append("\n");
        }


        return sb.toString();
    }
}
