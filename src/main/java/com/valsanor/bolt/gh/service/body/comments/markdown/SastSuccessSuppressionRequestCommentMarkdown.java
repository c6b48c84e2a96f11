/*
 * Builds the Markdown reply confirming that a suppression approval request was sent. It shows a
 * heading, the finding details rendered by SastCommonCommentMarkdown, an optional /mend comment
 * prompt, and the support token.
 */
package com.valsanor.bolt.gh.service.body.comments.markdown;

import com.valsanor.bolt.model.markdown.comment.SastFindingCommentPublishModel;
import com.valsanor.common.markdown.Markdown;

/**
 * Message template for a comment posted after a suppression approval request
 * was sent for a finding.
 */
public class SastSuccessSuppressionRequestCommentMarkdown implements Markdown {

    private final SastFindingCommentPublishModel model;

    public SastSuccessSuppressionRequestCommentMarkdown(SastFindingCommentPublishModel model) {
        this.model = model;
    }

    @Override
    public String createMarkdown() {
        var markdown = new StringBuilder()
                .append(":arrows_counterclockwise: Suppression approval requested\n\n")
                .append("We sent a suppression approval request for the finding below.\n\n")
                .append(SastCommonCommentMarkdown.renderFindingDetails(this.model.getFinding()));
        // The comment command is only offered when the model says the reply sits inside an issue;
        // otherwise the finding details are followed directly by the support token.
        if (this.model.isWithinIssue()) {
            markdown.append("Add context or questions for the security reviewer by commenting on this issue:\n\n")
                    .append("```bash\n")
                    .append("/mend comment Your Message\n")
                    .append("```\n\n");
        }
        markdown
                .append("Support token: `").append(this.model.getSupportToken()).append("`\n\n");
        return markdown.toString();
    }
}
