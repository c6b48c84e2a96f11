/*
 * Renders the details of the single package behind an issue, for both vulnerability and license
 * issues. The constructor reads the package, commit data and branch names from the model and
 * records whether the issue is a VulnerabilityIssue. createTemplate then writes the package title,
 * an optional home page link, the dependency hierarchy, and the commit and branch lines in that
 * order. It hands the title and hierarchy markup to VulnerabilityDetailsTemplateHelper.
 */
package com.valsanor.bolt.bb.service.body.issues.markdown.template;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.common.utils.StringUtils;

import java.util.Collection;

/**
 * Generates vulnerability library details template
 */

public class PackageDetailsTemplate {
    private VulnerabilityDetailsTemplateHelper helper;
    private IssuePackage libraryMarkdownParams;
    private String commitId;
    private String commitUrl;
    private Collection<String> branchNames;
    /**
     * Passed to the helper for both the title and the hierarchy, so license issues use the same
     * layout with this flag set to false.
     */
    boolean isVulnerability;

    public PackageDetailsTemplate(IssuePublishModel model) {
        helper = new VulnerabilityDetailsTemplateHelper();
        // The issue's single library must be an IssuePackage, or the cast throws
        // ClassCastException.
        libraryMarkdownParams = (IssuePackage)model.getLorleRixIssue().getSingleLibrary();
        this.commitId = model.getCommitId();
        this.commitUrl = model.getCommitUrl();
        this.branchNames = model.getLorleRixIssue().getBranchNames();
        this.isVulnerability = model.getLorleRixIssue() instanceof VulnerabilityIssue;
    }

    public String createTemplate() {
        StringBuilder result = new StringBuilder();
        result.append(helper.createPackageLibSectionTitle(isVulnerability, libraryMarkdownParams.getName(),
                libraryMarkdownParams.getDependencyFilePath(), libraryMarkdownParams.getPath(), false, libraryMarkdownParams.getDescription()));
        result.append("\n").append("<p>").append("\n\n");
        // The home page URL is escaped for both the single-quoted href and the link text.
        if (StringUtils.isNotBlank(libraryMarkdownParams.getHomepage())) {
            String link = "<a href='" + escapeHtml(libraryMarkdownParams.getHomepage()) + "'>" + escapeHtml(libraryMarkdownParams.getHomepage()) + "</a>";
            result.append("<p>").append("Library home page: ").append(link).append("</p>")
                    .append("\n\n");
        }

        result.append(helper.createPackageDependencyHierarchy(isVulnerability, libraryMarkdownParams.getDependencyTree()));

        // The commit line needs both id and URL to pass StringUtils.isNotBlanks; the branch line
        // is skipped when branch names are null or empty.
        if (StringUtils.isNotBlanks(commitId, commitUrl)) {
            result.append("\n").append(helper.createCommitSection(commitId, commitUrl));
        }
        if (branchNames != null && !branchNames.isEmpty()) {
            result.append("\n").append(helper.createBranchesSection(branchNames));
        }
        return result.toString();
    }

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
