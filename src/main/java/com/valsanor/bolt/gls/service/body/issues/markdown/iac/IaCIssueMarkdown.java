/*
 * Renders an infrastructure-as-code violation as an HTML-flavoured Markdown block: an icon, the
 * file path and line range in bold, the check's file type and the violation name. The issue in the
 * publish model is cast to IaCIssue, so the model must carry that type or the cast throws
 * ClassCastException.
 */
package com.valsanor.bolt.gls.service.body.issues.markdown.iac;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.iac.violations.IaCIssue;
import com.valsanor.common.markdown.Markdown;

public class IaCIssueMarkdown  implements Markdown {

    private IssuePublishModel issuePublishModel;
    public IaCIssueMarkdown(IssuePublishModel issuePublishModel) {
        this.issuePublishModel = issuePublishModel;
    }

    @Override
    public String createMarkdown() {
        IaCIssue model = (IaCIssue) issuePublishModel.getLorleRixIssue();

        StringBuffer sb = new StringBuffer();
        sb.append("<img src='https://lorlerix-resources.whitesourcesoftware.com/vulnerability_details.png' width=19 height=20> ");
        sb.append("Violation detected in ");

        sb.append("<b>");
        sb.append(model.getFilepath());
        sb.append(":[");
        // The range text comes from IaCIssue.computeLineRange and is wrapped in brackets after a
        // colon, giving the form path:[range].
        sb.append(IaCIssue.computeLineRange(model.getLineRange()));
        sb.append("]");
        sb.append("</b>");
        sb.append("\n");

        sb.append("<p></p>");
        sb.append("\n");
        sb.append(":page_with_curl: File Type: ");

        sb.append("<b>");
        sb.append(model.getCheckType());
        sb.append("</b>");
        sb.append("\n");
        sb.append("<p></p>");
        sb.append("\n");

        sb.append("<p>:no_entry: Details - ");
        sb.append("<b>");
        sb.append(model.getName());
        sb.append("</b></p>");
        sb.append("\n");

        return sb.toString();
    }
}
