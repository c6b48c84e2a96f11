/*
 * Lists the comment kinds a markdown model can be rendered as; each publish model passes one to
 * MarkdownModel.
 */
package com.valsanor.bolt.model.markdown.comment;

import com.valsanor.common.markdown.MarkdownType;

public enum CommentMarkdownType implements MarkdownType {

  SAST_PULL_REQUEST_COMMENT,
  SAST_SUCCESS_SUPPRESSION_COMMENT,
  SAST_SUCCESS_SUPPRESSION_REQUEST_COMMENT,
  SAST_SUCCESS_COMMENT,
  SAST_EXTERNAL_COMMENT,
  SAST_ERROR_COMMENT,
  SAST_IN_PROGRESS_COMMENT;
}
