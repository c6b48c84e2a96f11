/*
 * Builds the markdown reply reporting a comment added to a finding: the author in bold, then the
 * comment text as given, then the support token in inline code.
 */
package com.valsanor.bolt.gh.service.body.comments.markdown;

import com.valsanor.bolt.model.markdown.comment.ExternalCommentPublishModel;
import com.valsanor.common.markdown.Markdown;

public class SastExternalCommentMarkdown implements Markdown {
    private final ExternalCommentPublishModel model;

    public SastExternalCommentMarkdown(ExternalCommentPublishModel model) {
        this.model = model;
    }

    @Override
    public String createMarkdown() {

        // Each part ends with a blank line, so the three parts render as separate paragraphs.
        return String.format("The following comment was added by **%s** to the finding:\n\n", model.getAuthor()) +
                model.getComment() + "\n\n" +
                "Support token: `" + model.getSupportToken() + "`\n\n";
    }
}
