/*
 * Renders the details section for a vulnerability issue that spans several libraries. The
 * constructor copies the libraries, commit, branches and vulnerability-based flag out of the
 * publish model. createTemplate then writes a title naming every library and one block per
 * package-type library, built with VulnerabilityDetailsTemplateHelper. It finishes with the commit
 * and branch sections, written once for the whole issue.
 */
package com.valsanor.bolt.bbc.service.body.issues.template;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.common.utils.StringUtils;

import java.util.Collection;
import java.util.List;

public class MultipleLibsDetailsTemplate {
	private static final String VUL_LIB_IMG = "\uD83D\uDCC2"; // Open file folder

	private VulnerabilityDetailsTemplateHelper helper = new VulnerabilityDetailsTemplateHelper();
	private List<IssueLibrary> libsMarkdownParams;
	private String commitId;
	private String commitUrl;
	private Collection<String> branchNames;
	private boolean isVulnerabilityBased;

	public MultipleLibsDetailsTemplate(IssuePublishModel model) {
		this.libsMarkdownParams = ((VulnerabilityIssue) model.getLorleRixIssue()).getLibraries();
		this.commitId = model.getCommitId();
		this.commitUrl = model.getCommitUrl();
		this.branchNames = model.getLorleRixIssue().getBranchNames();
		this.isVulnerabilityBased = model.isVulnerabilityBased();
	}

	public String createTemplate() {
		StringBuilder result = new StringBuilder();

		result.append(createLibSectionTitle());
		result.append("\n");

		// Commit and branch sections are written only if at least one library was an IssuePackage;
		// libraries of other types appear in the title but get no block.
		boolean isAddCommit = false;
		for (IssueLibrary libsMarkdownParam : this.libsMarkdownParams) {
			if (libsMarkdownParam instanceof IssuePackage) {
				IssuePackage packageMarkdownParams = (IssuePackage) libsMarkdownParam;

				result.append(helper.createPackageLibSectionTitle(true, isVulnerabilityBased, packageMarkdownParams.getName(),
						packageMarkdownParams.getHomepage(), true, libsMarkdownParam.getDescription()));

				if (StringUtils.isNotBlank(packageMarkdownParams.getDependencyFilePath())) {
					result.append("\n**Path to dependency file: **")
							.append(packageMarkdownParams.getDependencyFilePath()).append("\n");
				}

				if (StringUtils.isNotBlank(packageMarkdownParams.getPath())) {
					result.append("\n**Path to vulnerable library: **").append(packageMarkdownParams.getPath())
							.append("\n");
				}

				result.append("\n").append("\n\n");

				result.append(helper.createPackageDependencyHierarchy(true, packageMarkdownParams.getDependencyTree()));
				result.append("\n\n");
				isAddCommit = true;

			}
		}

		if (isAddCommit) {
			if (StringUtils.isNotBlanks(commitId, commitUrl)) {
				result.append("\n").append(helper.createCommitSection(commitId, commitUrl));
			}

			if (branchNames != null && !branchNames.isEmpty()) {
				result.append("\n").append(helper.createBranchesSection(branchNames));
			}
		}

		return result.toString();
	}

	private String createLibSectionTitle() {
		StringBuilder libNamesBuilder = new StringBuilder();
		for (IssueLibrary lib : this.libsMarkdownParams) {
			libNamesBuilder.append("**");
			libNamesBuilder.append(lib.getName());
			libNamesBuilder.append("**").append(", ");
		}
		String libNames = "";
		// Each name leaves a trailing comma and space, so the last two characters are cut: with
		// libraries A and B the builder holds "**A**, **B**, " and the result is "**A**, **B**".
		// An empty list leaves the names empty.
		if (libNamesBuilder.length() > 1) {
			libNames = libNamesBuilder.substring(0, libNamesBuilder.length() - 2);
		}
		// The folder emoji prefix appears only for vulnerability-based issues; otherwise the title
		// starts with a space.
		return String.format((isVulnerabilityBased ? VUL_LIB_IMG : "") + " Vulnerable Libraries - %s", libNames);
	}

}
