/*
 * Builds the reply confirming that a suppression approval request was sent for a finding. It
 * reuses SastCommonCommentMarkdown for the finding's CWE and location bullets and ends with the
 * support token.
 */
package com.valsanor.bolt.gh.service.body.comments.markdown;

import com.valsanor.bolt.model.markdown.comment.SastFindingCommentPublishModel;
import com.valsanor.common.markdown.Markdown;

public class SastSuccessSuppressionRequestCommentMarkdown implements Markdown {
    private final SastFindingCommentPublishModel model;

    public SastSuccessSuppressionRequestCommentMarkdown(SastFindingCommentPublishModel model) {
        this.model = model;
    }

    @Override
    public String createMarkdown() {
        // A null finding makes the details part empty, so the two message lines go straight into
        // the token line.
        return ":arrows_counterclockwise: Suppression approval requested\n\n" +
                "We sent a suppression approval request for the finding below.\n\n" +
                SastCommonCommentMarkdown.renderFindingDetails(model.getFinding()) +
                "Support token: `" + model.getSupportToken() + "`\n\n";
    }
}
