/*
 * Shared base for license issue bodies: subclasses build the body themselves, while this class
 * fixes the hidden type tag and the horizontal-rule separator placed between sections.
 */
package com.valsanor.bolt.bbc.service.body.issues.license;

import com.valsanor.bolt.bbc.service.body.issues.IssueMarkdown;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;

public abstract class LicenseIssueMarkdown extends IssueMarkdown {
	protected static String SEPARATOR = "\n***\n";

	public LicenseIssueMarkdown(IssuePublishModel issuePublishModel) {
		super(issuePublishModel);
	}

	@Override
	public String getIssueTypeHiddenHeader() {
		return "MEND-LICENSE";
	}
}
