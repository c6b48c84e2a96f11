/*
 * Mutable holder of the values for a pull request comment about SAST findings: commit, branch and
 * results links, a file path and line, one finding or a list, and flags for suppression, actions,
 * training and discussion. Lombok generates all getters and setters; the constructor sets only the
 * markdown type.
 */
package com.valsanor.bolt.model.markdown.comment;

import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.common.markdown.MarkdownModel;

import java.util.List;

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
	private List<SastFinding> findings;
	private List<String> suppressionReasons;
	private boolean unifiedPlatform;
	private boolean suppressionEnabled;
	private boolean suppressionRequestEnabled;

	private boolean commentActionsEnabled;
	private boolean codeTrainingEnabled;
	private boolean discussionEnabled;
	private boolean omitActionsInPullRequestComments;

	public PullRequestCommentPublishModel(CommentMarkdownType markdownType) {
		super(markdownType);
	}

}
