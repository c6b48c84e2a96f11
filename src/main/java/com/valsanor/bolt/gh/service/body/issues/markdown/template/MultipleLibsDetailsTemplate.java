/*
 * Renders one collapsible block for every library of a vulnerability issue: a title naming all
 * libraries, a nested section per library, then the commit and branch notes they share. Package
 * libraries get the helper's title, their file paths and a dependency hierarchy, while source
 * libraries get their description, home page and source file list.
 * VulnerabilityDetailsTemplateHelper supplies the title, hierarchy, commit and branch fragments,
 * and the order of the appends decides how the HTML tags nest.
 */
package com.valsanor.bolt.gh.service.body.issues.markdown.template;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.IssueSourceLibrary;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.common.utils.StringUtils;

import java.util.Collection;
import java.util.List;

public class MultipleLibsDetailsTemplate {

  /**
   * Fixed-size image tags: REX_X_IMG goes before each listed source file path, and VUL_LIB_IMG
   * starts summaries only for vulnerability-based issues.
   */
  private static final String REX_X_IMG = "<img src='https://s3.amazonaws.com/wss-public/bitbucketImages/xRedImage.png' width=19 height=20>";
  private static final String VUL_LIB_IMG = "<img src='https://lorlerix-resources.whitesourcesoftware.com/vulnerability_details.png' width=19 height=20>";
  private VulnerabilityDetailsTemplateHelper helper = new VulnerabilityDetailsTemplateHelper();
  private List<IssueLibrary> libsMarkdownParams;
  private String commitId;
  private String commitUrl;
  private Collection<String> branchNames;
  private boolean isVulnerabilityBased;

  /**
   * The model's issue is cast to VulnerabilityIssue, so any other issue type raises
   * ClassCastException here.
   */
  public MultipleLibsDetailsTemplate(IssuePublishModel model) {
    libsMarkdownParams = ((VulnerabilityIssue) model.getLorleRixIssue()).getLibraries();
    this.commitId = model.getCommitId();
    this.commitUrl = model.getCommitUrl();
    this.branchNames = model.getLorleRixIssue().getBranchNames();
    this.isVulnerabilityBased = model.isVulnerabilityBased();
  }
  public String createTemplate() {
    StringBuilder result = new StringBuilder();
    result.append(createLibSectionTitle());
    result.append("\n")
          .append("<p>")
          .append("\n\n");

    for (IssueLibrary libsMarkdownParam : libsMarkdownParams) {
      // Entries that are neither IssuePackage nor IssueSourceLibrary still appear in the title
      // list but get no section of their own.
      if (libsMarkdownParam instanceof IssuePackage) {
        IssuePackage packageMarkdownParams = (IssuePackage) libsMarkdownParam;
        result.append(helper.createPackageLibSectionTitle(true, isVulnerabilityBased, packageMarkdownParams.getName(), packageMarkdownParams.getHomepage(), true, libsMarkdownParam.getDescription()));
        if (StringUtils.isNotBlank(packageMarkdownParams.getDependencyFilePath())) {
          result.append("\n<p>Path to dependency file: ").append(packageMarkdownParams.getDependencyFilePath()).append("</p>");
        }
        if (StringUtils.isNotBlank(packageMarkdownParams.getPath())) {
          result.append("\n<p>Path to vulnerable library: ").append(packageMarkdownParams.getPath()).append("</p>");
        }
        result.append("\n")
              .append("<p>")
              .append("\n\n");
        result.append(helper.createPackageDependencyHierarchy(true, packageMarkdownParams.getDependencyTree()));
        result.append("\n")
          .append("</details>")
          .append("\n");
      }
      else if (libsMarkdownParam instanceof IssueSourceLibrary) {
        IssueSourceLibrary sourceLibMarkdownParams = (IssueSourceLibrary) libsMarkdownParam;
        result.append(helper.createLibSectionTitle(true, isVulnerabilityBased, sourceLibMarkdownParams.getName(), true));
        // Unlike the package branch, this branch appends the closing summary tag itself after the
        // helper's title.
        result.append("</summary>\n");
        result.append("<p>").append("\n\n");
        if (StringUtils.isNotBlank(sourceLibMarkdownParams.getDescription())) {
          result.append("<p>")
                .append(sourceLibMarkdownParams.getDescription())
                .append("</p>\n");
        }
        if (StringUtils.isNotBlank(sourceLibMarkdownParams.getHomepage())) {
          String link = "<a href=" + sourceLibMarkdownParams.getHomepage() + ">" + sourceLibMarkdownParams.getHomepage() + "</a>";
          result.append("<p>Library home page: ").append(link).append("</p>").append("\n");
        }

        result.append("<details><summary>")
              .append(isVulnerabilityBased ? VUL_LIB_IMG : "");
        result.append(" Vulnerable");
        // The count is the size of the whole inventory, including entries with a blank local path
        // that the loop below skips.
        result.append(" Source Files (")
              .append(sourceLibMarkdownParams.getSourceFileInventory().size())
              .append(")")
              .append("</summary>");
        result.append("\n")
              .append("<p>")
              .append("\n");
        for (SourceFile sourceFile : sourceLibMarkdownParams.getSourceFileInventory()) {
          if (StringUtils.isNotBlank(sourceFile.getLocalPath())) {
            result.append("\n")
                  .append("  ").append(REX_X_IMG)
                  .append(" ")
                  .append("<b>")
                  .append(sourceFile.getLocalPath())
                  .append("</b>");
          }
        }
        // Closes the source-files paragraph and block; the next append then closes this library's
        // own paragraph and block.
        result.append("\n")
              .append("</p>")
              .append("\n")
              .append("</details>")
              .append("\n");
        result.append("</p>")
              .append("\n")
          .append("</details>")
          .append("\n");
      }
    }

    // The commit note needs both id and URL to pass the blank check, and the branch note needs a
    // non-null, non-empty collection.
    if (StringUtils.isNotBlanks(commitId, commitUrl)) {
      result.append("\n").append(helper.createCommitSection(commitId, commitUrl));
    }
    if (branchNames != null && !branchNames.isEmpty()) {
      result.append("\n").append(helper.createBranchesSection(branchNames));
    }
    // Closes the outer block opened by createLibSectionTitle.
    result.append("\n")
          .append("</details>")
          .append("\n");

    return result.toString();
  }

  /**
   * Joins every library name in bold, separated by comma-space, into the outer summary.
   */
  private String createLibSectionTitle() {
    StringBuilder libNamesBuilder = new StringBuilder();
    for (IssueLibrary lib : libsMarkdownParams) {
      libNamesBuilder.append("<b>");
      libNamesBuilder.append(lib.getName());
      libNamesBuilder.append("</b>").append(", ");
    }

    String libNames = "";
    // Trims the trailing ", " left by the loop: for names a and b the builder holds "<b>a</b>,
    // <b>b</b>, " and the last two characters are dropped; an empty list leaves libNames empty.
    if (libNamesBuilder.length() > 1) {
      libNames = libNamesBuilder.substring(0, libNamesBuilder.length() - 2);
    }
    // The names are passed as a format argument, so a percent sign in a name prints literally; the
    // image constant contains no format specifier.
    return String.format("<details><summary>" + (isVulnerabilityBased ? VUL_LIB_IMG : "") + " Vulnerable Libraries - %s</summary>", libNames);
  }
}
