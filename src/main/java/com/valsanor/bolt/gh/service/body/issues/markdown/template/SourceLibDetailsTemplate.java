/*
 * Renders two sibling HTML blocks for an issue on a single source library: a library block with
 * description, home page, commit and branch notes, then a block listing each source file's local
 * path. Two flags from the publish model set the wording and images: isVulnerability comes from
 * the issue's type and isVulnerabilityBased from the model. The title, commit and branch fragments
 * are built by local methods and not by VulnerabilityDetailsTemplateHelper.
 */
package com.valsanor.bolt.gh.service.body.issues.markdown.template;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssueSourceLibrary;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.common.utils.StringUtils;

import java.util.Collection;

public class SourceLibDetailsTemplate {
    /**
     * VUL_LIB_IMG starts summaries only when isVulnerabilityBased is set; REX_X_IMG goes before
     * each listed file path.
     */
    private static final String VUL_LIB_IMG = "<img src='https://lorlerix-resources.whitesourcesoftware.com/vulnerability_details.png' width=19 height=20>";
    private static final String REX_X_IMG = "<img src='https://s3.amazonaws.com/wss-public/bitbucketImages/xRedImage.png' width=19 height=20>";
    private IssueSourceLibrary sourceLibMarkdownParams;
    private String commitId;
    private String commitUrl;
    private Collection<String> branchNames;
    boolean isVulnerability;
    boolean isVulnerabilityBased;

    public SourceLibDetailsTemplate(IssuePublishModel model) {
        // The cast assumes the issue's single library is an IssueSourceLibrary; any other kind
        // raises ClassCastException.
        this.sourceLibMarkdownParams = (IssueSourceLibrary) model.getLorleRixIssue().getSingleLibrary();
        this.commitId = model.getCommitId();
        this.commitUrl = model.getCommitUrl();
        this.branchNames = model.getLorleRixIssue().getBranchNames();
        // Both VulnerabilityIssue and DependencyGroupedVulnerabilityIssue count as
        // vulnerabilities, which adds "Vulnerable" to both summaries.
        this.isVulnerability = (model.getLorleRixIssue() instanceof VulnerabilityIssue) || (model.getLorleRixIssue() instanceof DependencyGroupedVulnerabilityIssue);
        this.isVulnerabilityBased = model.isVulnerabilityBased();
    }

    public String createTemplate() {
        StringBuilder result = new StringBuilder();
        result.append(createLibSectionTitle(sourceLibMarkdownParams.getName()));
        result.append("\n").append("<p>").append("\n\n");

        if (StringUtils.isNotBlank(sourceLibMarkdownParams.getDescription())) {
            result.append("<p>").append(sourceLibMarkdownParams.getDescription()).append("</p>\n");
        }
        if (StringUtils.isNotBlank(sourceLibMarkdownParams.getHomepage())) {
            String link = "<a href=" + sourceLibMarkdownParams.getHomepage() + ">" + sourceLibMarkdownParams.getHomepage() + "</a>";
            result.append("<p>Library home page: ").append(link).append("</p>").append("\n");
        }

        // The commit note ends with a newline, while the branch note starts with one.
        if (StringUtils.isNotBlanks(commitId, commitUrl)) {
            result.append(createCommitSection(commitId, commitUrl)).append("\n");
        }
        if (branchNames != null && !branchNames.isEmpty()) {
            result.append("\n").append(createBranchesSection(branchNames));
        }
        // Closes the library block opened by createLibSectionTitle before the source-files block
        // starts, so the two blocks are siblings.
        result.append("</p>").append("\n").append("</details>").append("\n");

        result.append("</p></p>")
                .append("\n");

        result.append("<details><summary>").append(isVulnerabilityBased ? VUL_LIB_IMG : "");
        if(this.isVulnerability) {
            result.append(" Vulnerable");
        }
        // The count covers the whole inventory, including entries with a blank local path that the
        // loop leaves out.
        result.append(" Source Files (")
                .append(sourceLibMarkdownParams.getSourceFileInventory().size())
                .append(")")
                .append("</summary>"
                );
        result.append("\n")
                .append("<p></p>")
                .append("\n");
        result.append("<p>")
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
        result.append("\n")
                .append("</p>")
                .append("\n")
                .append("</details>")
                .append("\n")
                .append("<p></p>");
        return result.toString();
    }



    private String createLibSectionTitle(String libName) {
        // The library name is a format argument, so a percent sign in it prints literally; the
        // prefix constants contain no format specifier.
        return String.format("<details><summary>" + (isVulnerabilityBased ? VUL_LIB_IMG : "") + (isVulnerability? " Vulnerable" : "") + " Library - <b>%s</b></summary>", libName);
    }

    private String createCommitSection(String commit, String link) {
        // The URL becomes the href and the commit id the link text, so id abc and URL u give <a
        // href="u">abc</a>.
        return String.format("<p>Found in HEAD commit: <a href=\"%s\">%s</a></p>", link, commit);
    }

    public String createBranchesSection(Collection<String> branches) {
        // "es" is added only for more than one branch: ["main","dev"] gives "Found in base
        // branches: <b>main, dev</b>", and ["main"] alone gives "Found in base branch:
        // <b>main</b>".
        return String.format("<p>Found in base branch%s: <b>%s</b></p>", branches.size() > 1 ? "es" : "", String.join(", ", branches));
    }
}
