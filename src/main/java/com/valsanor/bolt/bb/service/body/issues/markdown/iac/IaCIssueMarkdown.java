/*
 * Builds the HTML body of an IaC violation issue from the IaCIssue held by the publish model: file
 * path with line range, the check type and the violated check's name, each HTML-escaped.
 */
package com.valsanor.bolt.bb.service.body.issues.markdown.iac;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.iac.violations.IaCIssue;
import com.valsanor.common.markdown.Markdown;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Body of an IaC violation issue: where the violation is, the file type and the violated check.
 */
public class IaCIssueMarkdown implements Markdown {

    private IssuePublishModel issuePublishModel;

    public IaCIssueMarkdown(IssuePublishModel issuePublishModel) {
        this.issuePublishModel = issuePublishModel;
    }

    @Override
    public String createMarkdown() {
        // The issue must be an IaCIssue, or this cast throws ClassCastException.
        IaCIssue model = (IaCIssue) issuePublishModel.getLorleRixIssue();
        StringBuilder sb = new StringBuilder();
        sb.append("&#9888; ");
        // String.valueOf turns a null path into "null" before escaping, so a missing path never
        // throws here.
        sb.append("Violation detected in <b>")
                .append(StringEscapeUtils.escapeHtml4(String.valueOf(model.getFilepath())))
                .append(":[").append(IaCIssue.computeLineRange(model.getLineRange())).append("]</b>\n");
        sb.append("<p></p>\n");
        // Same null-to-"null" handling as the path, applied to the check type.
        sb.append("&#128195; File Type: <b>").append(StringEscapeUtils.escapeHtml4(String.valueOf(model.getCheckType()))).append("</b>\n");
        sb.append("<p></p>\n");
        // The violated check's name, escaped the same way as the path.
        sb.append("<p>\u26d4\ufe0f Details - <b>").append(StringEscapeUtils.escapeHtml4(String.valueOf(model.getName()))).append("</b></p>\n");
        return sb.toString();
    }
}
