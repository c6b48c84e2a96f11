/*
 * Renders the details section for a single source library. It writes a title, an optional
 * description and home page link, and commit and branch lines. A header then counts the library's
 * source files, followed by one cross-marked bold line per file that has a local path. Unlike the
 * package templates, it builds its own commit and branch sections instead of using the helper.
 */
package com.valsanor.bolt.bbc.service.body.issues.template;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssueSourceLibrary;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.common.utils.StringUtils;

import java.util.Collection;

public class SourceLibDetailsTemplate {
	private static final String VUL_LIB_IMG = "\uD83D\uDCC2"; // Open file folder
	private static final String REX_X_IMG = "\u274C"; // Cross Mark
	
	private IssueSourceLibrary sourceLibMarkdownParams;
	private String commitId;
	private String commitUrl;
	private Collection<String> branchNames;
	boolean isVulnerability;
	boolean isVulnerabilityBased;

	public SourceLibDetailsTemplate(IssuePublishModel model) {
		// Throws ClassCastException unless the issue's single library is an IssueSourceLibrary.
		this.sourceLibMarkdownParams = (IssueSourceLibrary) model.getLorleRixIssue().getSingleLibrary();
		this.commitId = model.getCommitId();
		this.commitUrl = model.getCommitUrl();
		this.branchNames = model.getLorleRixIssue().getBranchNames();
		this.isVulnerability = model.getLorleRixIssue() instanceof VulnerabilityIssue;
		this.isVulnerabilityBased = model.isVulnerabilityBased();
	}

	public String createTemplate() {
		StringBuilder result = new StringBuilder();

		result.append(createLibSectionTitle(sourceLibMarkdownParams.getName()));
		result.append("\n").append("\n\n");

		if (StringUtils.isNotBlank(sourceLibMarkdownParams.getDescription())) {
			result.append(sourceLibMarkdownParams.getDescription()).append("\n\n");
		}

		if (StringUtils.isNotBlank(sourceLibMarkdownParams.getHomepage())) {
			String link = "[" + sourceLibMarkdownParams.getHomepage() + "](" + sourceLibMarkdownParams.getHomepage() + ")";
			result.append("**Library home page:** ").append(link).append("\n");
		}

		if (StringUtils.isNotBlanks(commitId, commitUrl)) {
			result.append("\n").append(createCommitSection(commitId, commitUrl));
		}

		if (branchNames != null && !branchNames.isEmpty()) {
			result.append("\n").append(createBranchesSection(branchNames));
		}

		result.append("\n").append("\n");
		
		// The emoji and the word Vulnerable are chosen independently; a vulnerability issue that
		// is not vulnerability-based with three files gives " Vulnerable Source Files (3)".
		result.append(isVulnerabilityBased ? VUL_LIB_IMG : "");
		if (isVulnerability) {
			result.append(" Vulnerable");
		}
		
		// The count covers every file in the inventory, including files skipped below for having a
		// blank local path.
		result.append(" Source Files")
		.append(" (").append(sourceLibMarkdownParams.getSourceFileInventory().size()).append(")");
		
		result.append("\n").append("\n");
		
		result.append("\n");
		for (SourceFile sourceFile : sourceLibMarkdownParams.getSourceFileInventory()) {
			if(StringUtils.isNotBlank(sourceFile.getLocalPath())) {
				result.append("\n").append("  ").append(REX_X_IMG).append(" ").append("**").append(sourceFile.getLocalPath()).append("**");
			}
		}

		result.append("\n").append("\n").append("\n");

		return result.toString();
	}

	private String createLibSectionTitle(String libName) {
		// For example, a vulnerability-based vulnerability issue for library lib gives the folder
		// emoji followed by " Vulnerable Library - **lib**".
		return String.format((isVulnerabilityBased ? VUL_LIB_IMG : "" ) + 
				(isVulnerability ? " Vulnerable" : "") 
				+ " Library - **%s**", libName);
	}

	private String createCommitSection(String commit, String link) {
		return String.format("**Found in HEAD commit:** [%s](%s)" + "\n", commit, link);
	}

	public String createBranchesSection(Collection<String> branches) {
		// Uses the plural when more than one branch is given; for example, main and dev give
		// "**Found in base branches:** main, dev".
		return String.format("**Found in base branch%s:** %s" + "\n", (branches.size() > 1 ? "es" : ""),
				String.join(", ", branches));
	}
}
