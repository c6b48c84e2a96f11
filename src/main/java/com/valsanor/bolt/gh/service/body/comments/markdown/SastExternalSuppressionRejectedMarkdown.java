/*
 * Builds the Markdown notice that an external author rejected a suppression: the author in bold,
 * their text as a block quote, then the support token.
 */
package com.valsanor.bolt.gh.service.body.comments.markdown;

import com.valsanor.bolt.model.markdown.comment.ExternalCommentPublishModel;
import com.valsanor.common.markdown.Markdown;

/**
 * Message template for a suppression that was rejected by an external author.
 */
public class SastExternalSuppressionRejectedMarkdown implements Markdown {

    private final ExternalCommentPublishModel model;

    public SastExternalSuppressionRejectedMarkdown(ExternalCommentPublishModel model) {
        this.model = model;
    }

    /**
     * The layout matches the suppression notice, with only the verb changed, and a null author or
     * comment prints as null.
     */
    @Override
    public String createMarkdown() {
        //@formatter:off
        return String.format("The suppression was rejected by **%s** with the following information:\n\n", this.model.getAuthor())
                + "> " + this.model.getComment()
                + "\n\nSupport token: `" + this.model.getSupportToken() + "`\n\n";
      //@formatter:on
    }
}
