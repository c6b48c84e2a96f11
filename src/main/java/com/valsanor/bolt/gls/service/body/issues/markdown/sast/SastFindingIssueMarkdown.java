/*
 * Builds the issue body for a single static-analysis finding. It writes a hidden marker with the
 * finding's global id, then a sentence giving when the finding was first detected and when the
 * last scan ran. Last comes the shared finding table, rendered by SastCommonMarkdown for this
 * finding only. Before rendering, it rewrites the commit URL on the shared publish model, so later
 * readers of that model see the changed value.
 */
package com.valsanor.bolt.gls.service.body.issues.markdown.sast;

import com.valsanor.bolt.gls.service.body.checks.markdown.sast.SastCommonMarkdown;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.sast.SastFindingIssue;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.markdown.sast.MarkdownOptions;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.ObjectUtils;

public class SastFindingIssueMarkdown implements Markdown {
    private final IssuePublishModel model;
    private final JsonSerializer jsonSerializer;

    public SastFindingIssueMarkdown(IssuePublishModel model, JsonSerializer jsonSerializer) {
        this.model = model;
        this.jsonSerializer = jsonSerializer;
    }

    @Override
    public String createMarkdown() {
        SastFindingIssue issue = (SastFindingIssue) model.getLorleRixIssue();
        // Changes each "/commit/" segment to "/blob/" so links point at file views; a second call
        // finds no "/commit/" left and leaves the URL as it is.
        model.setCommitUrl(model.getCommitUrl().replace("/commit/", "/blob/"));
        StringBuilder builder = new StringBuilder();

        // Add a specially formatted HTML comment to help identify this issue's finding
        builder.append("<!-- <SAST-FINDING>")
                .append(issue.getFinding().getGlobalId())
                .append("</SAST-FINDING> -->\n");

        builder.append("This finding was first detected on ");

        // Times print in GMT on a twelve-hour clock with the AM/PM marker lowercased, so 14:05 GMT
        // appears as 02:05pm GMT. A blank value adds no date text at all.
        String detectionDate = issue.getFinding().getCreatedTime();
        if (StringUtils.isNotBlankOrWhitespace(detectionDate)) {
            String dateFormat = "yyyy-MM-dd hh:mmaa z";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            builder.append(sdf.format(DateTimeUtils.parseDate(detectionDate, null)).replace("AM", "am").replace("PM", "pm"));
        }
        builder.append(" and is still present in the last scan performed on ");
        String lastScanDate = issue.getStartTime();
        if (StringUtils.isNotBlankOrWhitespace(lastScanDate)) {
            String dateFormat = "yyyy-MM-dd hh:mmaa z";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            builder.append(sdf.format(DateTimeUtils.parseDate(lastScanDate, null)).replace("AM", "am").replace("PM", "pm"));
        }
        builder.append(":").append("\n");

        // Uses the first branch name, or an empty string when the issue or its branch list is
        // empty.
        String branchName = "";
        if (ObjectUtils.isNotEmpty(model.getLorleRixIssue()) && ObjectUtils.isNotEmpty(model.getLorleRixIssue().getBranchNames())) {
            branchName = model.getLorleRixIssue().getBranchNames().stream().findFirst().orElse("");
        }

        MarkdownOptions options = MarkdownOptions.builder()
                .commitUrl(model.getCommitUrl())
                .resultsUrl(issue.getResultsUrl())
                .branchName(branchName)
                .suppressionEnabled(issue.isSuppressionEnabled())
                .suppressionRequestEnabled(issue.isSuppressionRequestEnabled())
                .applyRemediationUsingCommit(false)
                .noRemediationPreview(true)
                .includeDateColumn(false)
                .build();

        // A limit of 1 with a one-element list renders exactly this finding; the options above
        // turn off the remediation preview and the date column.
        SastCommonMarkdown.findingsMarkdown(builder, List.of(issue.getFinding()), 1, options, jsonSerializer);
        return builder.toString();
    }
}
