/*
 * Builds the HTML body of a work item warning that a personal access token for a collection is
 * about to expire. The body has a heading, a paragraph naming the token, collection and expiry
 * date, advice to renew, and the organization and token owner with email. Every text value goes
 * through escape, so a null shows as empty text and anything else is HTML-escaped.
 */
package com.valsanor.bolt.azdo.service.body.issues.markdown.maintenance.notice;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.maintenance.notice.MaintenanceNoticeIssue;
import com.valsanor.common.markdown.Markdown;
import org.apache.commons.lang3.StringEscapeUtils;

import java.text.SimpleDateFormat;

/**
 * Work item body warning that the personal access token the integration uses for a collection is
 * about to expire.
 */
public class MaintenanceNoticeIssueMarkdown implements Markdown {
    /**
     * Zero-padded month, day and four-digit year, separated by hyphens.
     */
    private static final String DATE_FORMAT = "MM-dd-yyyy";

    private IssuePublishModel issuePublishModel;

    public MaintenanceNoticeIssueMarkdown(IssuePublishModel issuePublishModel) {
        this.issuePublishModel = issuePublishModel;
    }

    @Override
    public String createMarkdown() {
        // The issue must be a MaintenanceNoticeIssue, or this cast throws.
        MaintenanceNoticeIssue notice = (MaintenanceNoticeIssue) issuePublishModel.getLorleRixIssue();
        StringBuilder sb = new StringBuilder("<h2>Personal Access Token expiration notice</h2>\n");
        // A null expiry date leaves the bold element empty. A new SimpleDateFormat is made on each
        // call because that class keeps mutable state. It formats in the JVM default time zone.
        sb.append("<p>The personal access token <b>").append(escape(notice.getTokenName()))
                .append("</b> used by the integration to access the collection <b>")
                .append(escape(notice.getAzureCollection())).append("</b> expires on <b>")
                .append(notice.getExpirationDt() == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(notice.getExpirationDt()))
                .append("</b>.</p>\n");
        sb.append("<p>Renew the token (or create a new one) and update the integration before it expires, otherwise scans of this collection will stop.</p>\n");
        sb.append("<p>Organization: <b>").append(escape(notice.getWsOrg())).append("</b><br>\n");
        sb.append("Token owner: <b>").append(escape(notice.getBotUser())).append("</b> (")
                .append(escape(notice.getBotEmail())).append(")</p>\n");
        return sb.toString();
    }

    /**
     * Turns null into empty text, where StringBuilder would otherwise append the word null.
     */
    private static String escape(String value) {
        return value == null ? "" : StringEscapeUtils.escapeHtml4(value);
    }
}
