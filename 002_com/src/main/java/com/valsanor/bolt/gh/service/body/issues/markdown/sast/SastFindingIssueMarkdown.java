/*
 * Builds the markdown body for an issue about a single code security finding. It writes a heading,
 * a hidden HTML comment carrying the finding's global id, and a sentence giving the
 * first-detection and last-scan times in GMT. It then hands the finding, wrapped in a one-element
 * list, to SastCommonMarkdown.findingsMarkdown for the detail rendering. Before building the
 * options it rewrites the shared model's commit URL in place.
 */
package com.valsanor.bolt.gh.service.body.issues.markdown.sast;

import com.valsanor.bolt.gh.service.body.checks.markdown.sast.SastCommonMarkdown;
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
    private String platformName;

    public SastFindingIssueMarkdown(IssuePublishModel model, JsonSerializer jsonSerializer) {
        this.model = model;
        this.jsonSerializer = jsonSerializer;
    }

    @Override
    public String createMarkdown() {
        SastFindingIssue issue = (SastFindingIssue) model.getLorleRixIssue();
        // Rewrites the model's stored commit URL from a commit link to a blob link, and options
        // below read it back. Calling this a second time leaves the URL unchanged, because
        // "/commit/" is no longer present.
        model.setCommitUrl(model.getCommitUrl().replace("/commit/","/blob/"));
        platformName = issue.isUnifiedPlatform() ? "Mend Application" : "Mend SAST Application";
        StringBuilder builder = new StringBuilder();
        builder.append("# Code Security Finding\n");
        // The id sits inside an HTML comment, so it is kept in the issue body but not shown when
        // rendered.
        builder.append("<!-- <SAST-FINDING>");
        builder.append(issue.getFinding().getGlobalId());
        builder.append("</SAST-FINDING> -->\n");
        builder.append("This finding was first detected on ");
        String detectionDate = issue.getFinding().getCreatedTime();
        // A blank creation time adds no date at all, so the sentence reads "first detected on  and
        // is still present...".
        if (StringUtils.isNotBlankOrWhitespace(detectionDate)) {
            String dateFormat = "yyyy-MM-dd hh:mmaa z";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The "aa" marker prints AM/PM, which is then lowercased; for example, 14:05 GMT comes
            // out as "02:05pm GMT".
            builder.append(sdf.format(DateTimeUtils.parseDate(detectionDate, null)).replace("AM","am").replace("PM","pm"));
        }
        builder.append(" and is still present in the last scan performed on ");
        String lastScanDate = issue.getStartTime();
        if (StringUtils.isNotBlankOrWhitespace(lastScanDate)) {
            String dateFormat = "yyyy-MM-dd hh:mmaa z";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            builder.append(sdf.format(DateTimeUtils.parseDate(lastScanDate, null)).replace("AM","am").replace("PM","pm"));
        }
        builder.append(":");
        builder.append("\n");
        String branchName="";
        // Takes the first branch name the collection yields, or an empty string when the issue or
        // its branch names are empty.
        if(ObjectUtils.isNotEmpty(model.getLorleRixIssue()) && ObjectUtils.isNotEmpty(model.getLorleRixIssue().getBranchNames())) {
        	branchName= model.getLorleRixIssue().getBranchNames().stream().findFirst().orElse("");
        }
        // Rendering a single finding turns the remediation preview and the date column off.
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
        // The count argument is 1, matching the single finding passed.
        SastCommonMarkdown.findingsMarkdown(builder, List.of(issue.getFinding()), 1, options, jsonSerializer);
        return builder.toString();
    }

}
