/*
 * Renders the detail section for a single package library. The section holds the helper's title,
 * the dependency-file and library paths when present, an optional dependency hierarchy, and the
 * commit and branch notes. Settings come either from an IssuePublishModel or straight from the
 * caller; the second constructor also lets the caller set both flags and turn the hierarchy off.
 */
package com.valsanor.bolt.gh.service.body.issues.markdown.template;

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
  /**
   * isVulnerability is passed to the helper and adds "vulnerable" to the path line;
   * includeHierarchy defaults to true, so the model constructor always renders the hierarchy.
   */
  boolean isVulnerability;
  boolean isVulnerabilityBased;
  boolean includeHierarchy = true;

  public PackageDetailsTemplate(IssuePublishModel model) {
    helper = new VulnerabilityDetailsTemplateHelper();
    // Assumes the issue's single library is an IssuePackage; any other kind raises
    // ClassCastException.
    libraryMarkdownParams = (IssuePackage) model.getLorleRixIssue().getSingleLibrary();
    this.commitId = model.getCommitId();
    this.commitUrl = model.getCommitUrl();
    this.branchNames = model.getLorleRixIssue().getBranchNames();
    // Only VulnerabilityIssue counts as a vulnerability here, while SourceLibDetailsTemplate also
    // accepts DependencyGroupedVulnerabilityIssue.
    this.isVulnerability = model.getLorleRixIssue() instanceof VulnerabilityIssue;
    this.isVulnerabilityBased = model.isVulnerabilityBased();
  }

  public PackageDetailsTemplate(IssuePackage libraryMarkdownParams, String commitId, String commitUrl, Collection<String> branchNames, boolean isVulnerability,
                                boolean isVulnerabilityBased, boolean includeHierarchy) {
    helper = new VulnerabilityDetailsTemplateHelper();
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

    result.append(helper.createPackageLibSectionTitle(isVulnerability, isVulnerabilityBased, libraryMarkdownParams.getName(), libraryMarkdownParams.getHomepage(), false,
            libraryMarkdownParams.getDescription()));
    if (StringUtils.isNotBlank(libraryMarkdownParams.getDependencyFilePath())) {
      result.append("\n<p>Path to dependency file: ").append(libraryMarkdownParams.getDependencyFilePath()).append("</p>");
    }
    if (StringUtils.isNotBlank(libraryMarkdownParams.getPath())) {
      // For example, with isVulnerability true and the path lib/x.jar, this writes "Path to
      // vulnerable library: lib/x.jar".
      result.append("\n<p>Path to ").append(isVulnerability ? "vulnerable " : "").append("library: ").append(libraryMarkdownParams.getPath()).append("</p>");
    }
    result.append("\n")
      .append("<p>")
      .append("\n\n");
    if (includeHierarchy) {
      result.append(helper.createPackageDependencyHierarchy(isVulnerability, libraryMarkdownParams.getDependencyTree()));
    }
    // The guards mean the helper gets a commit section only with both values non-blank, and a
    // branch section only with a non-null, non-empty collection.
    if (StringUtils.isNotBlanks(commitId, commitUrl)) {
      result.append("\n").append(helper.createCommitSection(commitId, commitUrl));
    }
    if (branchNames != null && !branchNames.isEmpty()) {
      result.append("\n").append(helper.createBranchesSection(branchNames));
    }

    return result.toString();
  }
}
