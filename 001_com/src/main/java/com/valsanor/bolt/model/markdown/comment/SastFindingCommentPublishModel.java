/*
 * Adds one SAST finding to the support-token comment model; type and token go up the chain, and
 * the finding is set afterwards.
 */
package com.valsanor.bolt.model.markdown.comment;

import com.valsanor.bolt.model.sast.SastFinding;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SastFindingCommentPublishModel extends CommentPublishModel {

  private SastFinding finding;

  public SastFindingCommentPublishModel(CommentMarkdownType markdownType, String supportToken) {
    super(markdownType, supportToken);
  }
}
