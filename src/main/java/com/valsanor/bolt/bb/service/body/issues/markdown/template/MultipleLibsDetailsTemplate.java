/*
 * Renders the library part of a vulnerability issue that spans several libraries. The constructor
 * copies the libraries, commit and branch names from the model. createTemplate then writes a
 * summary naming every library, a collapsible section per package library built by
 * VulnerabilityDetailsTemplateHelper, and finally the commit and branch sections. Libraries that
 * are not IssuePackage instances appear only in the title.
 */
package com.valsanor.bolt.bb.service.body.issues.markdown.template;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.common.utils.StringUtils;

import java.util.Collection;
import java.util.List;

/**
 * Generates the details template of a multiple libraries issue
 */

public class MultipleLibsDetailsTemplate {
    private static final String VUL_LIB_IMG = "<img src='https://lorlerix-resources.whitesourcesoftware" +
            ".com/vulnerability_details.png' width=19 height=20>";
    private VulnerabilityDetailsTemplateHelper helper;
    private List<IssueLibrary> libsMarkdownParams;
    private String commitId;
    private String commitUrl;
    private Collection<String> branchNames;

    public MultipleLibsDetailsTemplate(IssuePublishModel model) {
        helper = new VulnerabilityDetailsTemplateHelper();
        // The issue must be a VulnerabilityIssue, or the cast throws ClassCastException.
        libsMarkdownParams = ((VulnerabilityIssue) model.getLorleRixIssue()).getLibraries();
        this.commitId = model.getCommitId();
        this.commitUrl = model.getCommitUrl();
        this.branchNames = model.getLorleRixIssue().getBranchNames();
    }

    public String createTemplate() {
        StringBuilder result = new StringBuilder();
        result.append(createLibSectionTitle());
        result.append("\n").append("<p>").append("\n\n");

        // Set once any package section is written; commit and branch lines are added only then, so
        // a list with no packages yields just the title.
        boolean isAddCommit = false;

        for (IssueLibrary libsMarkdownParam : libsMarkdownParams) {
            if (libsMarkdownParam instanceof IssuePackage) {
                IssuePackage packageMarkdownParams = (IssuePackage) libsMarkdownParam;
                // Passes true where PackageDetailsTemplate passes its isVulnerability flag,
                // because the constructor's cast only admits vulnerability issues; the fifth
                // argument is true here and false there.
                result.append(helper.createPackageLibSectionTitle(true,
                        packageMarkdownParams.getName(),
                        packageMarkdownParams.getDependencyFilePath(),
                        packageMarkdownParams.getPath(),
                        true,
                        libsMarkdownParam.getDescription()));
                result.append("\n").append("<p>").append("\n\n");

                if (StringUtils.isNotBlank(packageMarkdownParams.getHomepage())) {
                    String link = "<a href='" + escapeHtml(packageMarkdownParams.getHomepage()) + "'>" + escapeHtml(packageMarkdownParams.getHomepage()) + "</a>";
                    result.append("<p>").append("Library home page: ").append(link).append("</p>")
                            .append("\n\n");
                }

                result.append(helper.createPackageDependencyHierarchy(true, packageMarkdownParams.getDependencyTree()));
                // Ends each package section with a closing details tag after its hierarchy.
                result.append("\n</details>\n");
                isAddCommit = true;
            }
        }
        if (isAddCommit) {

            // The commit line needs both id and URL to pass StringUtils.isNotBlanks; the branch
            // line needs a non-null, non-empty collection.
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
        for (IssueLibrary lib: libsMarkdownParams) {
             libNamesBuilder.append("<b>");
             libNamesBuilder.append(escapeHtml(lib.getName()));
             libNamesBuilder.append("</b>").append(", ");
        }
        String libNames = "";
        // Drops the trailing ", ": libraries A and B give "<b>A</b>, <b>B</b>, ", which is cut to
        // "<b>A</b>, <b>B</b>". An empty list leaves the builder empty and the name list blank.
        if (libNamesBuilder.length() > 1) {
             libNames = libNamesBuilder.substring(0, libNamesBuilder.length() - 2);
        }
        // Library names go in as a format argument, so a % in a name is not read as a format
        // directive.
        return String.format("<details><summary>" + VUL_LIB_IMG + " Vulnerable Libraries - %s</p></summary>", libNames);
    }

    /**
     * Null names pass through as null and are appended as the text null.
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
