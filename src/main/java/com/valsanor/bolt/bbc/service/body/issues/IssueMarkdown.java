package com.valsanor.bolt.bbc.service.body.issues;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.common.markdown.Markdown;

/**
 * Base for issue bodies. Each subclass supplies the body through createMarkdown and the type tag
 * placed in the hidden section.
 */
public abstract class IssueMarkdown implements Markdown {

	protected IssuePublishModel issuePublishModel;

	public IssueMarkdown(IssuePublishModel issuePublishModel) {
		this.issuePublishModel = issuePublishModel;
	}

	public abstract String getIssueTypeHiddenHeader();

	// Markdown link reference definition: not rendered, but marks the issue type in the body
	public String generateHiddenIssueTypeSection() {
		// The leading newline keeps the definition on its own line, which it needs to be read as a
		// reference definition.
		return "\n[<MENDISSUETYPE>" + getIssueTypeHiddenHeader() + "</MENDISSUETYPE>]: #";
	}
}
