/*
 * Renders the body of a GitHub issue for a single code finding. It casts the model's issue to
 * SastFindingIssue and rewrites the model's commit URL to a file view. It then writes a heading
 * followed by hidden HTML comments that carry the finding's global id, its snapshot id and both
 * branch lists. After these come the detection time in GMT and a visible branch list. The finding
 * itself is rendered by SastCommonMarkdown with issue-specific options.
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
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Message template for a single SAST finding GitHub issue.
 */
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

        // The cast throws ClassCastException if the model holds any other issue type.
        SastFindingIssue issue = (SastFindingIssue) this.model.getLorleRixIssue();

        // This mutates the caller's model: every "/commit/" becomes "/blob/", and a null URL
        // throws NullPointerException.
        this.model.setCommitUrl(this.model.getCommitUrl().replace("/commit/", "/blob/"));

        this.platformName = issue.isUnifiedPlatform() ? "Mend Application" : "Mend SAST Application";

        StringBuilder builder = new StringBuilder();
        builder.append("# Code Security Finding\n");

        // Each of the four values sits between tag-like markers inside an HTML comment, which
        // GitHub does not render; branch lists are comma-joined, e.g. main and dev give
        // "main,dev".
        builder.append("<!-- <SAST-FINDING>");
        builder.append(issue.getFinding().getGlobalId());
        builder.append("</SAST-FINDING> -->\n");

        builder.append("<!-- <SAST-FINDING-SNAPSHOT>");
        builder.append(issue.getFinding().getSnapshotId());
        builder.append("</SAST-FINDING-SNAPSHOT> -->\n");

        builder.append("<!-- <SAST-FINDING-BRANCHES>");
        builder.append(String.join(",", ((SastFindingIssue) this.model.getLorleRixIssue()).getBranchNames()));
        builder.append("</SAST-FINDING-BRANCHES> -->\n");

        builder.append("<!-- <SAST-FINDING-FEATURE-BRANCHES>");
        builder.append(String.join(",", ((SastFindingIssue) this.model.getLorleRixIssue()).getFeatureBranchNames()));
        builder.append("</SAST-FINDING-FEATURE-BRANCHES> -->\n");

        // This sentence is always written, so a blank creation time leaves "This finding was first
        // detected on ." with no date.
        builder.append("This finding was first detected on ");
        String detectionDate = issue.getFinding().getCreatedTime();
        if (StringUtils.isNotBlankOrWhitespace(detectionDate)) {
            // hh is the 12-hour clock and aa the AM/PM marker, which is lower-cased below, so
            // 14:05 renders its time as "02:05pm GMT".
            String dateFormat = "yyyy-MM-dd hh:mmaa z";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            // Fixing the zone to GMT keeps the output independent of the server's default time
            // zone.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            builder.append(sdf.format(DateTimeUtils.parseDate(detectionDate, null))
                .replace("AM", "am").replace("PM", "pm"));
        }
        builder.append(".\n");

        // Base branches come first, then feature branches, and a name present in both lists
        // appears twice.
        List<String> allBranches = new ArrayList<>();
        allBranches.addAll(issue.getBranchNames());
        allBranches.addAll(issue.getFeatureBranchNames());

        // The visible list is wrapped in SAST-BRANCH-LIST comment markers and is left out when
        // both lists are empty.
        if (ObjectUtils.isNotEmpty(allBranches)) {
            builder.append("<!-- <SAST-BRANCH-LIST> -->\n");
            builder.append("\nThis finding was spotted in the following branches: ")
                .append(String.join(", ", allBranches)).append("\n");
            builder.append("\n> Please note: this list may be outdated if the branch was merged and deleted or "
                    + "the base branch configuration has changed.\n");
            builder.append("<!-- </SAST-BRANCH-LIST> -->\n");
        }

        // select the first available branch name (base branch or feature branch)
        // to display the finding location links
        String branchName = "";
        // The first base branch wins; feature branches are used only when there are no base
        // branches, and with neither the branch stays empty.
        if (ObjectUtils.isNotEmpty(issue.getBranchNames())) {
            branchName = issue.getBranchNames().stream().findFirst().orElse("");
        } else if (ObjectUtils.isNotEmpty(issue.getFeatureBranchNames())) {
            branchName = issue.getFeatureBranchNames().stream().findFirst().orElse("");
        }

        // Unlike in pull request comments, remediation is not applied by commit, the preview and
        // date column are omitted, finding UUIDs are left out of comments, and comment info comes
        // from the issue.
        var options = MarkdownOptions.builder()
            .commitUrl(this.model.getCommitUrl())
            .resultsUrl(issue.getResultsUrl())
            .branchName(branchName)
            .suppressionReasons(issue.getSuppressionReasons())
            .suppressionEnabled(issue.isSuppressionEnabled())
            .suppressionRequestEnabled(issue.isSuppressionRequestEnabled())
            .applyRemediationUsingCommit(false) // remediation is not applied using a commit
            .noRemediationPreview(true) // remediation preview is omitted on GH issues
            .includeDateColumn(false) // omit date column
            .codeTrainingEnabled(issue.isCodeTrainingEnabled())
            .commentActionsEnabled(issue.isCommentActionsEnabled())
            .commentInfoEnabled(issue.isCommentInfoEnabled())
            .discussionEnabled(issue.isDiscussionEnabled())
            .omitFindingUuidInComments(true)
            .displayDataFlowStepsWithDescriptions(true)
            .build();

        SastCommonMarkdown.findingsMarkdown(builder, List.of(issue.getFinding()), 1, options, this.jsonSerializer);


        return builder.toString();
    }
}
