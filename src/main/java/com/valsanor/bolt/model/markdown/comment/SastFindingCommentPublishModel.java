/*
 * Comment model carrying one SAST finding and an in-issue flag; Lombok adds accessors, and the
 * constructor just forwards type and token upward.
 */
package com.valsanor.bolt.model.markdown.comment;

import com.valsanor.bolt.model.sast.SastFinding;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SastFindingCommentPublishModel extends CommentPublishModel {

	private SastFinding finding;
	// whether the finding is shown within an issue
	private boolean withinIssue;

	public SastFindingCommentPublishModel(CommentMarkdownType markdownType, String supportToken) {
		super(markdownType, supportToken);
	}

}
