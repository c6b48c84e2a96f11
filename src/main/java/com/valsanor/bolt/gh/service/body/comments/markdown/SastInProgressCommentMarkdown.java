/*
 * Builds the fixed reply shown while a command is still being processed, followed by the model's
 * support token in inline code. The text does not vary with any other model data.
 */
package com.valsanor.bolt.gh.service.body.comments.markdown;

import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.common.markdown.Markdown;

public class SastInProgressCommentMarkdown implements Markdown {
    private final CommentPublishModel model;

    public SastInProgressCommentMarkdown(CommentPublishModel model) {
        this.model = model;
    }

    @Override
    public String createMarkdown() {
        return ":mag: The Code Security Check is currently processing your command.\n\n" +
                "Action is being processed...\n\n" +
                "Support token: `" + model.getSupportToken() + "`\n\n";
    }
}
