/*
 * Renders the Markdown body of the pull request summary comment for new findings. The body starts
 * with a heading and a hidden HTML marker. It then writes either a continuation heading or a count
 * heading with a singular or plural sentence. When findings exist, it builds MarkdownOptions from
 * the model, turning suppression off whenever comment actions are off. It then either writes an
 * HTML table that links each finding to its location, or hands the full listing to
 * SastCommonMarkdown.
 */
package com.valsanor.bolt.gh.service.body.comments.markdown;

import com.valsanor.bolt.gh.service.body.checks.markdown.sast.SastCommonMarkdown;
import com.valsanor.bolt.model.markdown.comment.PullRequestCommentPublishModel;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.markdown.sast.MarkdownOptions;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Message template for a summary pull request comment listing the new SAST findings.
 */
public class SastPullRequestSummaryCommentMarkdown implements Markdown {

    /**
     * This marker is written into every body right after the heading; as an HTML comment it does
     * not render, and being public, code outside the class can match it.
     */
    public static final String SUMMARY_COMMENT_MARKER = "<!-- MEND-SAST-PR-SUMMARY -->";
    private final PullRequestCommentPublishModel model;

    public SastPullRequestSummaryCommentMarkdown(PullRequestCommentPublishModel model) {
        this.model = model;
    }

    @Override
    public String createMarkdown() {
        // This mutates the caller's model: every "/commit/" becomes "/blob/", and a null URL
        // throws NullPointerException.
        model.setCommitUrl(model.getCommitUrl().replace("/commit/", "/blob/"));
        StringBuilder builder = new StringBuilder();
        builder.append("# Mend Code Security Check");
        builder.append("\n");
        builder.append(SUMMARY_COMMENT_MARKER);
        builder.append("\n");
        // An ordinal above 1 marks a later comment, so only "New findings (continued)" is written
        // and the count sentence is not repeated; ordinal 1 or lower gets the count heading.
        if (model.getOrdinalNumber() > 1) {
            builder.append("\n\n### New findings (continued)\n\n");
        } else {
            int newFindingsCount = model.getNewFindingsCount();
            builder.append(String.format("\n\n### New findings (%d)\n", newFindingsCount));
            // Only a count of exactly 1 uses the singular wording; 0 and larger counts take the
            // plural, e.g. "**3 new findings**".
            if (newFindingsCount == 1) {
                builder.append("> The Mend Code Security Check detected a total of "
                        + "**1 new finding** in this pull request.\n\n");
            } else {
                builder.append(String.format("> The Mend Code Security Check detected a total of "
                                + "**%d new findings** in this pull request.\n\n", newFindingsCount));
            }
        }

        if (ObjectUtils.isNotEmpty(this.model.getFindings())) {
            // suppression actions are only offered when comment actions are enabled
            var commandActionsAvailable = this.model.isCommentActionsEnabled();

            // Null suppression reasons become an empty list, and suppression and suppression
            // requests stay off while comment actions are off, even if the model enables them.
            var options = MarkdownOptions.builder()
                    .commitUrl(this.model.getCommitUrl())
                    .resultsUrl(this.model.getResultsUrl())
                    .branchName(this.model.getBranchName())
                    .suppressionReasons(this.model.getSuppressionReasons() != null ? this.model.getSuppressionReasons() : List.of())
                    .suppressionEnabled(this.model.isSuppressionEnabled() && commandActionsAvailable)
                    .suppressionRequestEnabled(this.model.isSuppressionRequestEnabled() && commandActionsAvailable)
                    .applyRemediationUsingCommit(true) // remediation is applied using a commit
                    .noRemediationPreview(false) // remediation preview is displayed on pull request comments
                    .includeDateColumn(true)
                    .commentActionsEnabled(commandActionsAvailable)
                    .codeTrainingEnabled(this.model.isCodeTrainingEnabled())
                    .build();

            if (this.model.isOmitActionsInPullRequestComments()) {
                // list the findings with a link to their location instead of the actions
                this.issueLinkedFindingsMarkdown(builder, options);
            }
            else {
                // The list size is passed as the limit so every finding is listed, and no JSON
                // serializer is given.
                SastCommonMarkdown.findingsMarkdown(builder, this.model.getFindings(), this.model.getFindings().size(), options, null);
            }
        }

        return builder.toString();
    }

    /**
     * Writes a six-column HTML table in which each finding gets its detail rows from
     * SastCommonMarkdown, followed by one full-width row linking to its location.
     */
    private void issueLinkedFindingsMarkdown(StringBuilder builder, MarkdownOptions options) {
        builder.append(
            "<table role='table'><thead><tr>"
                + "<th>Severity</th>"
                + "<th>Vulnerability Type</th>"
                + "<th>CWE</th>"
                + "<th>File</th>"
                + "<th>Data Flows</th>"
                + "<th>Detected</th>"
            + "</tr></thead>"
        );

        builder.append("<tbody>");

        var findings = this.model.getFindings();

        for (var i = 0; i < findings.size(); i++) {
            var finding = findings.get(i);

            SastCommonMarkdown.findingDetailsMarkdown(builder, finding, options.getCommitUrl(), true);

            // A colspan of 6 spans all six header columns, so adding or removing a header needs
            // this and the spacer row changed too.
            builder.append(String.format("<tr><td colspan='%d'>\n\n", 6));
            builder.append(String.format("To see more details and perform any actions, please go to the %s",
                SastCommonMarkdown.buildFindingLocationLink(options, finding)));
            builder.append("\n\n");
            builder.append("</td></tr>");

            // Spacer rows go only between findings, not after the last one; for example, three
            // findings get two spacers.
            if (i + 1 < findings.size()) { // does this finding have one more finding following it?
                builder.append(String.format("<tr><td colspan='%d'>&nbsp;</td></tr>\n\n", 6));
            }
        }

        builder.append("</tbody></table>");
        builder.append("\n\n");
    }
}
