/*
 * Builds the Markdown reply that relays a comment an external author added to a finding. It shows
 * the author in bold and the comment as a block quote, then a fenced /mend comment command the
 * reader can post to answer, and ends with the support token.
 */
package com.valsanor.bolt.gh.service.body.comments.markdown;

import com.valsanor.bolt.model.markdown.comment.ExternalCommentPublishModel;
import com.valsanor.common.markdown.Markdown;

/**
 * Message template for a comment that was added to a finding by an external author.
 */
public class SastExternalCommentMarkdown implements Markdown {

    private final ExternalCommentPublishModel model;

    public SastExternalCommentMarkdown(ExternalCommentPublishModel model) {
        this.model = model;
    }

    /**
     * The author and comment are inserted as given; a null value prints as the text null.
     */
    @Override
    public String createMarkdown() {
        //@formatter:off
        return String.format("The following comment was added by **%s** to the finding:\n\n", this.model.getAuthor())
                + "> " + this.model.getComment()
                + "\n\nYou can send a respond to this message by commenting on this issue: \n\n"
                + "```bash\n"
                + "/mend comment Your Message\n"
                + "```\n\n"
                + "Support token: `" + this.model.getSupportToken() + "`\n\n";
        //@formatter:on
    }
}
