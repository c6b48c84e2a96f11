/*
 * Renders an infrastructure-as-code violation as a short HTML fragment: a heading with the file
 * path and line range, then the check type, then the violation name. The issue in the publish
 * model is cast to IaCIssue, so any other issue type fails with ClassCastException.
 */
package com.valsanor.bolt.azdo.service.body.issues.markdown.iac;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.iac.violations.IaCIssue;
import com.valsanor.common.markdown.Markdown;
import org.apache.commons.lang3.StringEscapeUtils;

public class IaCIssueMarkdown implements Markdown {
    private IssuePublishModel issuePublishModel;

    public IaCIssueMarkdown(IssuePublishModel issuePublishModel) {
        this.issuePublishModel = issuePublishModel;
    }

    @Override
    public String createMarkdown() {
        IaCIssue model = (IaCIssue)issuePublishModel.getLorleRixIssue();
        StringBuffer sb = new StringBuffer();
        sb.append("<img src='https://resources.example/vulnerability_details.png' width=19 height=20> ");
        sb.append("Violation detected in ");
        sb.append("<b>");
        // String.valueOf turns a null path into the text null before escaping, so each escaped
        // field always yields a string. The check type and name below follow the same pattern.
        sb.append(StringEscapeUtils.escapeHtml4(String.valueOf(model.getFilepath())));
        sb.append(":");
        sb.append("[");
        sb.append(IaCIssue.computeLineRange(model.getLineRange()));
        sb.append("]");
        sb.append("</b>\n");
        sb.append("<p></p>\n");
        sb.append("&#128195 File Type: <b>");
        sb.append(StringEscapeUtils.escapeHtml4(String.valueOf(model.getCheckType())));
        sb.append("</b>\n");
        sb.append("<p></p>\n");
        sb.append("<p>\u26D4\uFE0F Details - <b>");
        sb.append(StringEscapeUtils.escapeHtml4(String.valueOf(model.getName())));
        sb.append("</b></p>\n");
        return sb.toString();
    }
}
