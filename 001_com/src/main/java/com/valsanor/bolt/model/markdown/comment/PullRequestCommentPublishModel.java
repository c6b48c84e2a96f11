/*
 * Carries the values used to render a pull request comment about one SAST finding: links, branch,
 * file location, counters and feature switches. Lombok generates every getter and setter. The
 * constructor only hands the markdown type to MarkdownModel, so every other field keeps its Java
 * default (null, 0 or false) until a setter fills it.
 */
package com.valsanor.bolt.model.markdown.comment;

import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.common.markdown.MarkdownModel;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PullRequestCommentPublishModel extends MarkdownModel {

  private String commitUrl;
  private String branchName;
  private String resultsUrl;
  private String path;
  private int line;
  private int ordinalNumber;
  private int newFindingsCount;
  private SastFinding finding;
  private boolean unifiedPlatform;
  private boolean suppressionEnabled;
  private boolean suppressionRequestEnabled;
  private boolean commentActionsEnabled;
  private boolean codeTrainingEnabled;
  private boolean discussionEnabled;
  private boolean omitActionsInPullRequestComments;

  /**
   * Only the markdown type is fixed here; the finding, path and flags must be set before
   * rendering.
   */
  public PullRequestCommentPublishModel(CommentMarkdownType markdownType) {
    super(markdownType);
  }
}
