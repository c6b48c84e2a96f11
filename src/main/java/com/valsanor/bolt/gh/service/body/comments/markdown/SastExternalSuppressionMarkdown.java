/*
 * Builds the Markdown notice that an external author suppressed a finding: the author in bold,
 * their text as a block quote, then the support token.
 */
package com.valsanor.bolt.gh.service.body.comments.markdown;

import com.valsanor.bolt.model.markdown.comment.ExternalCommentPublishModel;
import com.valsanor.common.markdown.Markdown;

/**
 * Message template for a finding that was suppressed by an external author.
 */
public class SastExternalSuppressionMarkdown implements Markdown {

    private final ExternalCommentPublishModel model;

    public SastExternalSuppressionMarkdown(ExternalCommentPublishModel model) {
        this.model = model;
    }

    /**
     * Unlike the external comment reply, this notice offers no reply command, and a null author or
     * comment prints as null.
     */
    @Override
    public String createMarkdown() {
        //@formatter:off
        return String.format("The finding was suppressed by **%s** with the following information:\n\n", this.model.getAuthor())
                + "> " + this.model.getComment()
                + "\n\nSupport token: `" + this.model.getSupportToken() + "`\n\n";
      //@formatter:on
    }
}
