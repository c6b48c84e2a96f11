/*
 * Builds the shared frame of a license issue's HTML: an opening collapsible block whose summary
 * carries the issue title, and a matching close. Subclasses call getIssueInitialSection first and
 * append their own sections to the same builder. They then pass that builder to
 * getIssueFinalSection, which closes the div and details block that the opening left open.
 */
package com.valsanor.bolt.bb.service.body.issues.markdown.license;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;
import com.valsanor.common.markdown.Markdown;

public abstract class LicenseIssueMarkdown implements Markdown {
	/**
	 * Closes a paragraph and a details block left open by the preceding section, then adds an
	 * empty paragraph as spacing.
	 */
	protected static String SECTION_SEPARATOR = "</p>\n"
            + "</details>\n"
            + "<p></p>\n";


	protected IssuePublishModel issuePublishModel;

	public LicenseIssueMarkdown(IssuePublishModel issuePublishModel) {
		this.issuePublishModel = issuePublishModel;
	}

	protected StringBuilder getIssueInitialSection(IssuePublishModel params) {
		LicenseIssue licenseIssue = (LicenseIssue)params.getLorleRixIssue();
		// With cascading policies and more than one license, the count leads and the title is made
		// plural: three licenses give "3 License Policy Violations detected in ...".
		if (licenseIssue.isCascadingPoliciesEnabled() && licenseIssue.getLicenses().size() > 1) {
			return new StringBuilder("<details><summary><b> ")
					.append(licenseIssue.getLicenses().size())
					.append(" ")
					.append(escapeHtml(licenseIssue.getTitle().replace("License Policy Violation detected in ", "License Policy Violations detected in ")))
					.append("</b></summary><div style=\"margin-left: 40px\">\n");
		}
		return new StringBuilder(String.format("<details><summary><b> %s </b></summary><div style=\"margin-left: 40px\">", escapeHtml(params.getLorleRixIssue().getTitle()))).append("\n");
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b; null stays
	 * null.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	protected void getIssueFinalSection(StringBuilder result) {
		result.append("\n");
		result.append("</div></details>");
	}

	public IssuePublishModel getIssuePublishModel() {
		return issuePublishModel;
	}

	public void setIssuePublishModel(IssuePublishModel issuePublishModel) {
		this.issuePublishModel = issuePublishModel;
	}
}
