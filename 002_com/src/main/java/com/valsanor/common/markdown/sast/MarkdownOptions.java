/*
 * Holds the settings for rendering a markdown report, created through a Lombok builder, with
 * getters and setters generated for every field.
 */
package com.valsanor.common.markdown.sast;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MarkdownOptions {

    String commitUrl;

    String resultsUrl;

    String branchName;

    boolean suppressionEnabled;

    boolean suppressionRequestEnabled;

    boolean applyRemediationUsingCommit;

    boolean noRemediationPreview;

    boolean includeDateColumn;
}
