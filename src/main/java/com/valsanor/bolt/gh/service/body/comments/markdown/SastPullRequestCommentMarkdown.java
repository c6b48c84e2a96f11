/*
 * Renders the Markdown body of a pull request comment for one new finding. It first rewrites the
 * model's commit URL from a commit page to a file view, then writes the heading. If the model
 * carries a finding, it adds the finding's position among the new findings and its type. It ends
 * with a findings table that SastCommonMarkdown builds from options copied off the model. With no
 * finding, only the heading is returned.
 */
package com.valsanor.bolt.gh.service.body.comments.markdown;

import com.valsanor.bolt.gh.service.body.checks.markdown.sast.SastCommonMarkdown;
import com.valsanor.bolt.model.markdown.comment.PullRequestCommentPublishModel;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.markdown.sast.MarkdownOptions;

import java.util.List;

/**
 * Message template for a single pull request finding comment.
 */
public class SastPullRequestCommentMarkdown implements Markdown {

    private final PullRequestCommentPublishModel model;
    private final JsonSerializer jsonSerializer;

    public SastPullRequestCommentMarkdown(PullRequestCommentPublishModel model, JsonSerializer jsonSerializer) {
        this.model = model;
        this.jsonSerializer = jsonSerializer;
    }

    @Override
    public String createMarkdown() {
        // This mutates the caller's model: every "/commit/" becomes "/blob/", so a second call
        // changes nothing more, and a null URL throws NullPointerException.
        model.setCommitUrl(model.getCommitUrl().replace("/commit/", "/blob/"));
        StringBuilder builder = new StringBuilder();
        builder.append("# Mend Code Security Check");
        builder.append("\n");

        if (model.getFinding() != null) {
            SastFinding finding = model.getFinding();
            // For example, ordinal 2 with a new-findings count of 5 renders "New finding (2 of
            // 5)".
            builder.append(String.format("\n\n### New finding (%d of %d)\n", model.getOrdinalNumber(), model.getNewFindingsCount()));
            // A finding with no type leaves the name empty, so the sentence reads "a  finding"
            // with two spaces.
            builder.append(String.format("> The Mend Code Security Check of your branch failed because of a %s finding"
                + " in this line.\n\n",(finding.getType() != null ? finding.getType().getName() : "")));

            // The remediation, preview and date settings are fixed here, while the suppression,
            // comment, training and discussion flags come from the model.
            var options = MarkdownOptions.builder()
                    .commitUrl(this.model.getCommitUrl())
                    .resultsUrl(this.model.getResultsUrl())
                    .branchName(this.model.getBranchName())
                    .suppressionReasons(this.model.getSuppressionReasons())
                    .suppressionEnabled(this.model.isSuppressionEnabled())
                    .suppressionRequestEnabled(this.model.isSuppressionRequestEnabled())
                    .applyRemediationUsingCommit(true) // remediation is applied using a commit
                    .noRemediationPreview(false) // remediation preview is displayed on pull request comments
                    .includeDateColumn(true)
                    .commentActionsEnabled(this.model.isCommentActionsEnabled())
                    .codeTrainingEnabled(this.model.isCodeTrainingEnabled())
                    .discussionEnabled(this.model.isDiscussionEnabled())
                    .omitActionsInPullRequestComments(this.model.isOmitActionsInPullRequestComments())
                    .displayDataFlowStepsWithDescriptions(true)
                    .build();

            // build the findings table for the single finding
            SastCommonMarkdown.findingsTableMarkdown(builder, List.of(finding), 1, options, this.jsonSerializer);
        }

        return builder.toString();
    }
}
