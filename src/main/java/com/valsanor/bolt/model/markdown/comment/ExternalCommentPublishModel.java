/*
 * Adds an external comment's text and author to the support-token model; both stay null until set.
 */
package com.valsanor.bolt.model.markdown.comment;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExternalCommentPublishModel extends CommentPublishModel {

  private String comment;
  private String author;
  
  public ExternalCommentPublishModel(CommentMarkdownType markdownType, String supportToken) {
    super(markdownType, supportToken);
  }
}
