package com.valsanor.bolt.gh.service.body.comments.markdown;

import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.common.markdown.Markdown;

/**
 * Message template for a reply to the '/mend code suppress' command
 * when it fails because the comment text exceeds the maximum allowed length.
 */
public class SastErrorTooLongCommentMarkdown implements Markdown {

    private final CommentPublishModel model;

    public SastErrorTooLongCommentMarkdown(CommentPublishModel model) {
        this.model = model;
    }

    @Override
    public String createMarkdown() {
        // The support token sits in an inline code span so it can be copied as is; a null token
        // prints as the text "null".
        return ":x: Suppression request failed: the comment text exceeds the maximum allowed length. "
                + "Please shorten your comment and retry the /mend code suppress command.\n\n"
                + "Support token: `" + this.model.getSupportToken() + "`\n\n";
    }
}
