/*
 * Base comment model pairing a markdown type, kept by MarkdownModel, with a support token that
 * subclasses inherit.
 */
package com.valsanor.bolt.model.markdown.comment;

import com.valsanor.common.markdown.MarkdownModel;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CommentPublishModel extends MarkdownModel {

  private String supportToken;

  public CommentPublishModel(CommentMarkdownType markdownType, String supportToken) {
    super(markdownType);
    this.supportToken = supportToken;
  }
}
