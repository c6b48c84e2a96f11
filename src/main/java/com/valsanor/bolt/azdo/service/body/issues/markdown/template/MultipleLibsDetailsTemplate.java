/*
 * Renders a vulnerability issue that spans several libraries. One collapsible summary names every
 * library, then each package library gets its own section with a title, an optional home page and
 * a dependency hierarchy, and shared commit and branch sections come last. The constructor casts
 * the issue to VulnerabilityIssue. The helper is always called here with its vulnerability flag
 * set to true.
 */
package com.valsanor.bolt.azdo.service.body.issues.markdown.template;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.common.utils.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;

import java.util.Collection;
import java.util.List;

public class MultipleLibsDetailsTemplate extends BaseTemplate {
    private static final String VUL_LIB_IMG = "<img src='https://resources.example/" +
            "vulnerability_details.png' width=20 height=20>";

    private VulnerabilityDetailsTemplateHelper helper = new VulnerabilityDetailsTemplateHelper();
    private List<IssueLibrary> libsMarkdownParams;
    private String commitId;
    private String commitUrl;
    private Collection<String> branchNames;
    private boolean isVulnerabilityBased;

    public MultipleLibsDetailsTemplate(IssuePublishModel model) {
        this.libsMarkdownParams = ((VulnerabilityIssue)model.getLorleRixIssue()).getLibraries();
        this.commitId = model.getCommitId();
        this.commitUrl = model.getCommitUrl();
        this.branchNames = model.getLorleRixIssue().getBranchNames();
        this.isVulnerabilityBased = model.isVulnerabilityBased();
    }

    public String createTemplate() {
        StringBuilder result = new StringBuilder();
        result.append(createLibSectionTitle());
        result.append("\n").append("<p>").append("\n\n");
        // Records whether any library was a package. Libraries of other types still appear in the
        // summary title but get no section. If none is a package, the commit and branch sections
        // are left out.
        boolean isAddCommit = false;
        for (IssueLibrary libsMarkdownParam : libsMarkdownParams) {
            if (libsMarkdownParam instanceof IssuePackage) {
                IssuePackage packageMarkdownParams = (IssuePackage) libsMarkdownParam;
                result.append(helper.createPackageLibSectionTitle(true, this.isVulnerabilityBased, packageMarkdownParams.getName(), packageMarkdownParams.getDependencyFilePath(), packageMarkdownParams.getPath(), true, libsMarkdownParam.getDescription()));
                result.append("\n").append("<p>").append("\n\n");

                // The home page is escaped once and used both as the link target and the text, and
                // createParagraph receives the link already built.
                if (StringUtils.isNotBlank(packageMarkdownParams.getHomepage())) {
                    String homepage = StringEscapeUtils.escapeHtml4(packageMarkdownParams.getHomepage());
                    String link = "<a href=\"" + homepage + "\">" + homepage + "</a>";
                    result.append(createParagraph("Library home page", link)).append("\n\n");
                }

                result.append(helper.createPackageDependencyHierarchy(true, packageMarkdownParams.getDependencyTree()));
                result.append("\n</details>\n");
                isAddCommit = true;
            }
        }
        if (isAddCommit) {
            // The commit section appears only when both the commit id and the URL are non-blank.
            if (StringUtils.isNotBlanks(this.commitId, this.commitUrl)) {
                result.append("\n").append(helper.createCommitSection(this.commitId, this.commitUrl));
            }
            if (this.branchNames != null && !this.branchNames.isEmpty()) {
                result.append("\n").append(helper.createBranchesSection(branchNames));
            }
        }
        return result.toString();

    }
//    vulnerable library section
    private String createLibSectionTitle() {
        // Each escaped name is wrapped in bold tags and followed by a comma and space. Trimming
        // the last two characters drops the final separator, so names a and b end as bold a,
        // comma, space, bold b.
        StringBuilder libNamesBuilder = new StringBuilder();
        for (IssueLibrary lib : libsMarkdownParams) {
            libNamesBuilder.append("<b>");
            libNamesBuilder.append(StringEscapeUtils.escapeHtml4(lib.getName()));
            libNamesBuilder.append("</b>").append(", ");
        }

        String libNames = "";
        // An empty list leaves the builder empty and the title without names. Any entry adds at
        // least nine characters (the bold tags plus the separator), so the trim never cuts into a
        // name.
        if (libNamesBuilder.length() > 1) {
            libNames = libNamesBuilder.substring(0, libNamesBuilder.length() - 2);
        }
        return String.format("<details><summary>"+(isVulnerabilityBased?VUL_LIB_IMG:"")+" Vulnerable Libraries - %s</p></summary>", libNames);
    }

}
