/*
 * The constructor gathers everything for one issue's library section from the publish model: the
 * library, the commit id and URL, the branch names and two flags. createTemplate then writes the
 * summary line and the optional description, home page and path paragraphs. It follows these with
 * the hierarchy from createDependencyHierarchy and the commit and branch lines, skipping each part
 * when its data is blank.
 */
package com.valsanor.bolt.gls.service.body.issues.markdown.template;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.common.utils.StringUtils;

import java.util.Collection;
import java.util.List;

/**
 * Renders the details section for a single package library: title, paths, home page, dependency
 * hierarchy, commit and branches. The details block is left open for the issue body to close.
 */
public class PackageDetailsTemplate {
    private static final String VUL_LIB_IMG = "&#9888;";

    private IssuePackage libraryMarkdownParams;
    private String commitId;
    private String commitUrl;
    private Collection<String> branchNames;
    /**
     * isVulnerability is true when the issue is a VulnerabilityIssue, and it switches the wording
     * to "Vulnerable" and "vulnerable". isVulnerabilityBased comes from the model and only decides
     * whether the VUL_LIB_IMG marker leads the summary.
     */
    boolean isVulnerability;
    boolean isVulnerabilityBased;

    public PackageDetailsTemplate(IssuePublishModel model) {
        // The issue's single library must be an IssuePackage; otherwise the cast throws
        // ClassCastException.
        libraryMarkdownParams = (IssuePackage) model.getLorleRixIssue().getSingleLibrary();
        this.commitId = model.getCommitId();
        this.commitUrl = model.getCommitUrl();
        this.branchNames = model.getLorleRixIssue().getBranchNames();
        this.isVulnerability = model.getLorleRixIssue() instanceof VulnerabilityIssue;
        this.isVulnerabilityBased = model.isVulnerabilityBased();
    }

    public String createTemplate() {
        StringBuilder result = new StringBuilder();
        // With both flags true and the name "demo-lib-1.0.jar", the summary is VUL_LIB_IMG
        // followed by " Vulnerable Library - <b>demo-lib-1.0.jar</b>". With both flags false, it
        // starts with " Library -".
        result.append("<details><summary>").append(isVulnerabilityBased ? VUL_LIB_IMG : "")
                .append(isVulnerability ? " Vulnerable" : "").append(" Library - <b>")
                .append(libraryMarkdownParams.getName()).append("</b></summary>\n");
        if (StringUtils.isNotBlank(libraryMarkdownParams.getDescription())) {
            result.append("\n<p>").append(libraryMarkdownParams.getDescription()).append("</p>");
        }
        if (StringUtils.isNotBlank(libraryMarkdownParams.getHomepage())) {
            result.append("\n<p>Library home page: <a href=").append(libraryMarkdownParams.getHomepage()).append(">")
                    .append(libraryMarkdownParams.getHomepage()).append("</a></p>");
        }
        if (StringUtils.isNotBlank(libraryMarkdownParams.getDependencyFilePath())) {
            result.append("\n<p>Path to dependency file: ").append(libraryMarkdownParams.getDependencyFilePath()).append("</p>");
        }
        if (StringUtils.isNotBlank(libraryMarkdownParams.getPath())) {
            result.append("\n<p>Path to ").append(isVulnerability ? "vulnerable " : "").append("library: ")
                    .append(libraryMarkdownParams.getPath()).append("</p>");
        }
        // Opens a paragraph and adds a blank line before the hierarchy; this method never closes
        // that paragraph.
        result.append("\n").append("<p>").append("\n\n");
        result.append(createDependencyHierarchy(libraryMarkdownParams.getDependencyTree()));
        // Both the commit id and the URL must be non-blank for the commit line to appear.
        if (StringUtils.isNotBlanks(commitId, commitUrl)) {
            result.append("\n").append(String.format("<p>Found in HEAD commit: <a href=\"%s\">%s</a></p>", commitUrl, commitId));
        }
        // One branch gives "base branch" and two or more give "base branches", with the names
        // joined by ", ", as in "main, dev".
        if (branchNames != null && !branchNames.isEmpty()) {
            result.append("\n").append(String.format("<p>Found in base branch%s: <b>%s</b></p>",
                    branchNames.size() > 1 ? "es" : "", String.join(", ", branchNames)));
        }
        return result.toString();
    }

    /**
     * The path from the root library to the flagged one, which is the last entry and is marked. An
     * empty tree gives an empty string.
     */
    private String createDependencyHierarchy(List<Library> dependencyTree) {
        if (dependencyTree == null || dependencyTree.isEmpty()) {
            return "";
        }
        String libraryType = isVulnerability ? "Vulnerable Library" : "Library";
        StringBuilder result = new StringBuilder("<p>Dependency Hierarchy:</p>\n");
        // Each level is indented two more spaces, which makes a nested list. For libraries A, B, C
        // the lines are "- A (Root Library)", "  - B", "    - :x: **C** (Library)". A one-entry
        // tree marks that entry as the flagged one and gives it no root label.
        for (int i = 0; i < dependencyTree.size(); i++) {
            result.append("  ".repeat(i)).append("- ");
            if (i == dependencyTree.size() - 1) {
                result.append(":x: **").append(dependencyTree.get(i).getFilename()).append("** (").append(libraryType).append(")");
            } else {
                result.append(dependencyTree.get(i).getFilename()).append(i == 0 ? " (Root Library)" : "");
            }
            result.append("\n");
        }
        return result.toString();
    }
}
