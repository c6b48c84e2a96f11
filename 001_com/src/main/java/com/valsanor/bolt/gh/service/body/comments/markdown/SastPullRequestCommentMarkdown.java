/*
 * Renders the pull-request comment for one new finding. The output is always a fixed heading. When
 * the model carries a finding, it adds a subheading giving that finding's position among the new
 * findings, a sentence naming its type, and a one-row findings table built by SastCommonMarkdown.
 * Most of the table options come straight from the model's flags, but remediation is applied
 * through a commit and the date column is included. Calling createMarkdown changes the model's
 * commit URL in place.
 */
package com.valsanor.bolt.gh.service.body.comments.markdown;

import com.valsanor.bolt.gh.service.body.checks.markdown.sast.SastCommonMarkdown;
import com.valsanor.bolt.model.markdown.comment.PullRequestCommentPublishModel;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.markdown.sast.MarkdownOptions;

import java.util.List;

public class SastPullRequestCommentMarkdown implements Markdown {

    private final PullRequestCommentPublishModel model;

    private final JsonSerializer jsonSerializer;

    public SastPullRequestCommentMarkdown(PullRequestCommentPublishModel model, JsonSerializer jsonSerializer) {
        this.model = model;
        this.jsonSerializer = jsonSerializer;
    }

    @Override
    public String createMarkdown() {
        // Turns the commit URL into a file-view URL, for example .../commit/abc into .../blob/abc,
        // and writes it back to the model. A second call finds no /commit/ and leaves the URL as
        // it is. A null commit URL throws here.
        model.setCommitUrl(this.model.getCommitUrl().replace("/commit/", "/blob/"));
        StringBuilder markdown = new StringBuilder();

        markdown.append("# Mend Code Security Check");
        markdown.append("\n");

        // Without a finding, only the heading is returned.
        if (model.getFinding() != null) {
            SastFinding finding = model.getFinding();
            markdown.append(String.format("\n\n### New finding (%d of %d)\n",
                    model.getOrdinalNumber(), model.getNewFindingsCount()));

            // A finding with no type inserts an empty string, so the sentence names no type.
            markdown.append(String.format("> The Mend Code Security Check of your branch failed because of a %s finding in this line.\n\n",
                    finding.getType() != null ? finding.getType().getName() : ""));

            // The commit URL passed here is the rewritten blob form from above.
            MarkdownOptions options = MarkdownOptions.builder()
                    .commitUrl(model.getCommitUrl())
                    .resultsUrl(model.getResultsUrl())
                    .branchName(model.getBranchName())
                    .suppressionEnabled(model.isSuppressionEnabled())
                    .suppressionRequestEnabled(model.isSuppressionRequestEnabled())
                    .applyRemediationUsingCommit(true)
                    .noRemediationPreview(false)
                    .includeDateColumn(true)
                    .commentActionsEnabled(model.isCommentActionsEnabled())
                    .codeTrainingEnabled(model.isCodeTrainingEnabled())
                    .discussionEnabled(model.isDiscussionEnabled())
                    .omitActionsInPullRequestComments(model.isOmitActionsInPullRequestComments())
                    .build();

            // The list holds exactly this finding and the count is 1. The serializer is passed
            // through unchanged.
            SastCommonMarkdown.findingsTableMarkdown(markdown, List.of(finding), 1, options, jsonSerializer);

        }

        return markdown.toString();
    }
}
