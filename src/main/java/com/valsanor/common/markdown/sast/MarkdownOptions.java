/*
 * Bundles URL, branch, suppression and boolean flag settings into a mutable value object whose
 * builder, accessors, equality and string form Lombok generates.
 */
package com.valsanor.common.markdown.sast;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Outside this package only the builder can create instances, since the constructor is
 * package-private; unset flags stay false.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@EqualsAndHashCode
@ToString
public class MarkdownOptions {
  String commitUrl;
  String resultsUrl;
  String branchName;
  /**
   * Left null unless the builder or setter assigns it.
   */
  private List<String> suppressionReasons;
  boolean suppressionEnabled;
  boolean suppressionRequestEnabled;
  boolean applyRemediationUsingCommit;
  boolean noRemediationPreview;
  boolean includeDateColumn;
  boolean codeTrainingEnabled;
  boolean commentActionsEnabled;
  boolean commentInfoEnabled;
  boolean discussionEnabled;
  boolean omitFindingUuidInComments;
  boolean omitActionsInPullRequestComments;
  boolean displayDataFlowStepsWithDescriptions;
  boolean skipAdditionalInfo;
}
