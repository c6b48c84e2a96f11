/*
 * Renders the details section for a single package library, used for both vulnerability and
 * license issues. One constructor derives everything from the publish model; the other takes the
 * values directly and lets the caller turn off the dependency hierarchy. createTemplate writes a
 * title, the optional dependency file and library paths, and the hierarchy, then the commit and
 * branch sections.
 */
package com.valsanor.bolt.bbc.service.body.issues.template;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.common.utils.StringUtils;

import java.util.Collection;

public class PackageDetailsTemplate {
	private VulnerabilityDetailsTemplateHelper helper;
	private IssuePackage libraryMarkdownParams;
	private String commitId;
	private String commitUrl;
	private Collection<String> branchNames;
	boolean isVulnerability;
	boolean isVulnerabilityBased;
	/**
	 * Defaults to true; only the second constructor can turn it off.
	 */
	boolean includeHierarchy = true;

	public PackageDetailsTemplate(IssuePublishModel model) {
		this.helper = new VulnerabilityDetailsTemplateHelper();
		// The issue's single library must be an IssuePackage, or this cast throws
		// ClassCastException.
		this.libraryMarkdownParams = (IssuePackage) model.getLorleRixIssue().getSingleLibrary();
		this.commitId = model.getCommitId();
		this.commitUrl = model.getCommitUrl();
		this.branchNames = model.getLorleRixIssue().getBranchNames();
		// Only vulnerability issues set this flag, which changes the title, the path label and the
		// hierarchy rendered by the helper.
		this.isVulnerability = model.getLorleRixIssue() instanceof VulnerabilityIssue;
		this.isVulnerabilityBased = model.isVulnerabilityBased();
	}

	public PackageDetailsTemplate(final IssuePackage libraryMarkdownParams, String commitId, String commitUrl,
			Collection<String> branchNames, boolean isVulnerability, boolean isVulnerabilityBased, boolean includeHierarchy) {
		this.helper = new VulnerabilityDetailsTemplateHelper();
		this.libraryMarkdownParams = libraryMarkdownParams;
		this.commitId = commitId;
		this.commitUrl = commitUrl;
		this.branchNames = branchNames;
		this.isVulnerability = isVulnerability;
		this.isVulnerabilityBased = isVulnerabilityBased;
		this.includeHierarchy = includeHierarchy;
	}


		public String createTemplate() {
		StringBuilder result = new StringBuilder();
		result.append(helper.createPackageLibSectionTitle(this.isVulnerability, this.isVulnerabilityBased, libraryMarkdownParams.getName(),
				libraryMarkdownParams.getHomepage(), false, libraryMarkdownParams.getDescription()));

		if (StringUtils.isNotBlank(libraryMarkdownParams.getDependencyFilePath())) {
			result.append("\n**Path to dependency file: **").append(libraryMarkdownParams.getDependencyFilePath())
					.append("\n");
		}

		if (StringUtils.isNotBlank(libraryMarkdownParams.getPath())) {
			// The label reads "Path to vulnerable library" for vulnerability issues and "Path to
			// library" otherwise.
			result.append("\n**Path to ").append(isVulnerability ? "vulnerable " : "").append("library: **")
					.append(libraryMarkdownParams.getPath()).append("\n");
		}

		result.append("\n").append("\n\n");

		if (includeHierarchy) {
			result.append(helper.createPackageDependencyHierarchy(this.isVulnerability, libraryMarkdownParams.getDependencyTree()));
		}

		// The commit section needs both the commit id and its URL to be non-blank.
		if (StringUtils.isNotBlanks(commitId, commitUrl)) {
			result.append("\n").append(helper.createCommitSection(commitId, commitUrl));
		}

		if (branchNames != null && !branchNames.isEmpty()) {
			result.append("\n").append(helper.createBranchesSection(branchNames));
		}

		return result.toString();
	}
}
