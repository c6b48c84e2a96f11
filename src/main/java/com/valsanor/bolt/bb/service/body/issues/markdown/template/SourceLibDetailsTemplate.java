/*
 * Renders a source library as two collapsible HTML blocks. The first holds the library's name,
 * description, home page, commit and branch lines; the second lists its source files with their
 * count. The constructor reads the library, commit data and branch names from the model and
 * records whether the issue is a VulnerabilityIssue, which adds the word Vulnerable to both
 * summaries. Each block closes its own tags, and every string taken from the model is HTML-escaped
 * before it is written.
 */
package com.valsanor.bolt.bb.service.body.issues.markdown.template;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssueSourceLibrary;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.common.utils.StringUtils;

import java.util.Collection;

/**
 * Generates source library details template
 */

public class SourceLibDetailsTemplate {

	private static final String VUL_LIB_IMG = "<img src='https://lorlerix-resources.whitesourcesoftware" +
			".com/vulnerability_details.png' width=19 height=20>";
	private static final String REX_X_IMG = "<img src='https://s3.amazonaws.com/wss-public/bitbucketImages" +
			"/xRedImage.png' width=19 height=20>";

	private IssueSourceLibrary sourceLibMarkdownParams;
	private String commitId;
	private String commitUrl;
	private Collection<String> branchNames;
	boolean isVulnerability;

	public SourceLibDetailsTemplate(IssuePublishModel model) {
		// The issue's single library must be an IssueSourceLibrary, or the cast throws
		// ClassCastException.
		sourceLibMarkdownParams = (IssueSourceLibrary) model.getLorleRixIssue().getSingleLibrary();
		this.commitId = model.getCommitId();
		this.commitUrl = model.getCommitUrl();
		this.branchNames = model.getLorleRixIssue().getBranchNames();
		this.isVulnerability = model.getLorleRixIssue() instanceof VulnerabilityIssue;
	}

	public String createTemplate() {
		StringBuilder result = new StringBuilder();
		result.append(createLibSectionTitle(sourceLibMarkdownParams.getName()));
		result.append("\n").append("<p>").append("\n\n");

		if (StringUtils.isNotBlank(sourceLibMarkdownParams.getDescription())) {
			result.append("<p>").append(escapeHtml(sourceLibMarkdownParams.getDescription())).append("</p>\n");
		}

		if (StringUtils.isNotBlank(sourceLibMarkdownParams.getHomepage())) {
			String link = "<a href='" + escapeHtml(sourceLibMarkdownParams.getHomepage()) + "'>" + escapeHtml(sourceLibMarkdownParams.getHomepage()) + "</a>";
			result.append("<p>").append("Library home page: ").append(link).append("</p>")
					.append("\n");
		}
		if (StringUtils.isNotBlanks(commitId, commitUrl)) {
			result.append(createCommitSection(commitId, commitUrl)).append("\n");
		}

		if (branchNames != null && !branchNames.isEmpty()) {
			result.append("\n").append(createBranchesSection(branchNames));
		}
		// Closes the paragraph and details block opened by the title before the file list starts.
		result.append("</p>").append("\n").append("</details>").append("\n");



		result.append("</p></p>\n")
				.append("<details><summary>")
				.append(VUL_LIB_IMG);

		if (isVulnerability) {
			result.append(" Vulnerable");
		}
		// The count is the full inventory size, but only files with a non-blank local path are
		// listed below, so three files with one blank path show (3) above two rows.
		result.append(" Source Files (")
				.append(sourceLibMarkdownParams.getSourceFileInventory().size()).append(")")
				.append("</summary>");

		result.append("\n").append("<p></p>").append("\n");
		result.append("<p>").append("\n");
		for (SourceFile sourceFile : sourceLibMarkdownParams.getSourceFileInventory()) {

			if (StringUtils.isNotBlank(sourceFile.getLocalPath())) {
				result.append("\n")
						.append("  ").append(REX_X_IMG).append(" ")
						.append("<b>").append(escapeHtml(sourceFile.getLocalPath())).append("</b>");
			}
		}


		result.append("\n").append("</p>")
				.append("\n").append("</details>").append("\n").append("<p></p>");

		return result.toString();
	}

	private String createLibSectionTitle(String libName) {
		// The name is escaped and passed as a format argument, so a % in it is not read as a
		// format directive.
		return String.format("<details><summary>" + VUL_LIB_IMG + (isVulnerability ? " Vulnerable" : "") +" Library - <b>%s</b></summary>", escapeHtml(libName));
	}

	/**
	 * The link goes into a double-quoted href, and escaping the " character keeps that attribute
	 * intact.
	 */
	private String createCommitSection(String commit, String link) {
		return String.format("<p>Found in HEAD commit: <a href=\"%s\">%s</a></p>", escapeHtml(link), escapeHtml(commit));
	}

	/**
	 * Uses the plural for more than one branch and joins the names before escaping: main and dev
	 * give "Found in base branches: <b>main, dev</b>".
	 */
	public String createBranchesSection(Collection<String> branches) {
		return String.format("<p>Found in base branch%s: <b>%s</b></p>", (branches.size() > 1) ? "es" : "", escapeHtml(String.join(", ", branches)));
	}

	/**
	 * Null input returns null, which the callers' append and format calls write as the text null.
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
}
