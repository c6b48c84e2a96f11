/*
 * Builds the reply confirming that a finding was suppressed, in the same three-part layout as the
 * other finding replies. Status lines come first, then the CWE and location bullets from
 * SastCommonCommentMarkdown, then the support token. A null finding leaves out only the bullets.
 */
package com.valsanor.bolt.gh.service.body.comments.markdown;

import com.valsanor.bolt.model.markdown.comment.SastFindingCommentPublishModel;
import com.valsanor.common.markdown.Markdown;

public class SastSuccessSuppressionCommentMarkdown implements Markdown {
    private final SastFindingCommentPublishModel model;

    public SastSuccessSuppressionCommentMarkdown(SastFindingCommentPublishModel model) {
        this.model = model;
    }

    @Override
    public String createMarkdown() {
        return ":heavy_check_mark: Suppression completed\n\n" +
                "We successfully suppressed the finding.\n\n" +
                SastCommonCommentMarkdown.renderFindingDetails(model.getFinding()) +
                "Support token: `" + model.getSupportToken() + "`\n\n";
    }
}
