/*
 * Builds the Markdown body for a configuration-file issue by casting the model's issue to
 * ConfigIssue. A fixed warning sentence comes first, with an extra note when the issue says scans
 * should stop, and then each error message becomes its own bullet followed by a blank line. The
 * hidden header returned here is the tag that the base class embeds to mark the body as a
 * configuration issue.
 */
package com.valsanor.bolt.bbc.service.body.issues.config;

import com.valsanor.bolt.bbc.service.body.issues.IssueMarkdown;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.config.ConfigIssue;

public class ConfigIssueMarkdown extends IssueMarkdown {
    public ConfigIssueMarkdown(IssuePublishModel issuePublishModel) {
        super(issuePublishModel);
    }

    @Override
    public String createMarkdown() {
        ConfigIssue model = (ConfigIssue) this.issuePublishModel.getLorleRixIssue();
        StringBuffer sb = new StringBuffer();
        sb.append("There is an error with this repository's Mend configuration file that needs to be fixed.");

        if (model.isShouldStopWorkFlow())
            sb.append(" As a precaution, scans will stop until it is resolved.");

        sb.append("\n\n");
        sb.append("Errors:").append("\n\n");
        for (String errorMessage : model.getErrors()) {
            sb.append("* ").append(errorMessage).append("\n\n");
        }

        return sb.toString();
    }

    @Override
    public String getIssueTypeHiddenHeader() {
        return "MEND-CONFIGURATION-CHANGE";
    }

}
