/*
 * Renders the summary of a static code analysis scan as HTML. It shows a title, the scan start
 * time, the total findings, the tested file count, the detected languages with their count, and a
 * line on triggering a new scan by tag. The issue in the publish model is cast to SastRepoIssue,
 * and every value comes from its scan results.
 */
package com.valsanor.bolt.azdo.service.body.issues.markdown.sast;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scan.results.issues.sast.SastRepoIssue;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.utils.DateTimeUtils;

import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class SastIssueMarkdown implements Markdown {
    /**
     * hh is the 12-hour clock and aa the AM/PM marker, so 15:05 prints as 03:05PM and is then
     * lowercased to 03:05pm below.
     */
    private static String dateFormat = "yyyy-MM-dd hh:mmaa";
    private static final String LOW_VUL_SHIELD = "<img src='https://resources.example/low_vul.png' width=19 height=20>";
    private static final String MEDIUM_VUL_SHIELD = "<img src='https://resources.example/medium_vul.png' width=19 height=20>";
    private static final String HIGH_VUL_SHIELD = "<img src='https://resources.example/high_vul.png' width=19 height=20>";


    private IssuePublishModel issuePublishModel;

    public SastIssueMarkdown(IssuePublishModel issuePublishModel) {
        this.issuePublishModel = issuePublishModel;
    }

    @Override
    public String createMarkdown() {
        SastRepoIssue issue = (SastRepoIssue) this.issuePublishModel.getLorleRixIssue();
        SastScanResults scanResults = issue.getScanResults();

        StringBuilder markdown = new StringBuilder();
        markdown.append("<h1 id=\"code-security-report\">Code Security Report</h1>\n");

        markdown.append("<p><strong>Latest Scan: </strong>");
        String startTime = scanResults.getStartTime();
        // A null or blank start time leaves the label without a value, but the paragraph is still
        // closed.
        if (StringUtils.isNotBlank(startTime)) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
            // this one is never shared.
            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
            markdown.append(dateFormatter.format(DateTimeUtils.parseDate(startTime, null)).replace("AM", "am").replace("PM", "pm"));
        }
        markdown.append("</p>");

        markdown.append("<p><strong>Total Findings: </strong>");
        markdown.append(scanResults.getTotalVulnerabilities());
        markdown.append("</p>");

        markdown.append("<p><strong>Tested Project Files: </strong>");
        markdown.append(scanResults.getTestedFiles());
        markdown.append("</p>");

        markdown.append("<p><strong>Detected Programming Languages: </strong>");
        // The count is the list size, and the names are HTML-escaped as the description is HTML.
        markdown.append(scanResults.getLanguages().size());
        markdown.append(" (");
        markdown.append(StringEscapeUtils.escapeHtml4(String.join(", ", scanResults.getLanguages())));
        markdown.append(")");
        markdown.append("</p>");

        markdown.append("<p> To manually trigger a scan add tag <b><tt>trigger SAST scan</tt></b> to this work item.</p>");
        return markdown.toString();
    }
}
