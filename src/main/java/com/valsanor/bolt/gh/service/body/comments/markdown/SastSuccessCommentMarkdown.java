/*
 * Builds the reply confirming that a comment was added to a finding: a completion line, the
 * finding's CWE and location bullets from SastCommonCommentMarkdown, and the support token. A null
 * finding drops the bullets but keeps the rest.
 */
package com.valsanor.bolt.gh.service.body.comments.markdown;

import com.valsanor.bolt.model.markdown.comment.SastFindingCommentPublishModel;
import com.valsanor.common.markdown.Markdown;

public class SastSuccessCommentMarkdown implements Markdown {
    private final SastFindingCommentPublishModel model;

    public SastSuccessCommentMarkdown(SastFindingCommentPublishModel model) {
        this.model = model;
    }

    @Override
    public String createMarkdown() {
        return ":heavy_check_mark: Action completed\n\n" +
                "We successfully commented the finding.\n\n" +
                SastCommonCommentMarkdown.renderFindingDetails(model.getFinding()) +
                "Support token: `" + model.getSupportToken() + "`\n\n";
    }
}
