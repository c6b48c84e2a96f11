/*
 * Builds the fixed reply for a command that failed: an error line followed by the model's support
 * token in inline code. Nothing else from the model is read.
 */
package com.valsanor.bolt.gh.service.body.comments.markdown;

import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.common.markdown.Markdown;

public class SastErrorCommentMarkdown implements Markdown {
    private final CommentPublishModel model;

    public SastErrorCommentMarkdown(CommentPublishModel model) {
        this.model = model;
    }

    @Override
    public String createMarkdown() {
        return ":x: Error occurred when processing command.\n\n" +
                "Support token: `" + model.getSupportToken() + "`\n\n";
    }
}
