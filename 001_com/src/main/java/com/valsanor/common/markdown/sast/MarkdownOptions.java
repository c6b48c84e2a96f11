/*
 * Groups a commit URL, results URL, branch name and a set of boolean switches into one value
 * object, with Lombok's @Builder and @Data generating the builder, accessors, equals, hashCode and
 * toString.
 */
package com.valsanor.common.markdown.sast;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class MarkdownOptions {
    String commitUrl;
    String resultsUrl;
    String branchName;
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
}
