/*
 * Renders one package's details section: a title from the helper, an optional home page link, the
 * dependency hierarchy, then commit and branch sections when that data exists. It is built either
 * from a publish model, which reads the issue's single library and derives the flags, or from
 * explicit values, which also let callers skip the hierarchy.
 */
package com.valsanor.bolt.azdo.service.body.issues.markdown.template;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.common.utils.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;

import java.util.Collection;

public class PackageDetailsTemplate extends BaseTemplate {

    private VulnerabilityDetailsTemplateHelper helper;
    private IssuePackage libraryMarkdownParams;
    private String commitId;
    private String commitUrl;
    private Collection<String> branchNames;
    /**
     * True only when the issue is a VulnerabilityIssue. It goes to the helper for both the title
     * and the hierarchy, so other issue types pass false.
     */
    boolean isVulnerability;
    boolean isVulnerabilityBased;
    /**
     * Defaults to true; only the explicit constructor can set it to false.
     */
    boolean includeHierarchy=true;

    public PackageDetailsTemplate(IssuePublishModel model) {
        this.helper = new VulnerabilityDetailsTemplateHelper();
        // The issue's single library must be an IssuePackage, or the cast fails.
        this.libraryMarkdownParams  = (IssuePackage) model.getLorleRixIssue().getSingleLibrary();
        this.commitId = model.getCommitId();
        this.commitUrl = model.getCommitUrl();
        this.branchNames = model.getLorleRixIssue().getBranchNames();
        this.isVulnerability = model.getLorleRixIssue() instanceof VulnerabilityIssue;
        this.isVulnerabilityBased = model.isVulnerabilityBased();
    }

    public PackageDetailsTemplate(IssuePackage libraryMarkdownParams, String commitId, String commitUrl,
                                  Collection<String> branchNames, boolean isVulnerability,
                                  boolean isVulnerabilityBased, boolean includeHierarchy){
        this.helper = new VulnerabilityDetailsTemplateHelper();
        this.libraryMarkdownParams= libraryMarkdownParams;
        this.commitId = commitId;
        this.commitUrl = commitUrl;
        this.branchNames = branchNames;
        this.isVulnerability = isVulnerability;
        this.isVulnerabilityBased = isVulnerabilityBased;
        this.includeHierarchy = includeHierarchy;
    }

    public String createTemplate() {
        StringBuilder result = new StringBuilder();
        // The sixth argument is false here, whereas the multi-library template passes true.
        result.append(helper.createPackageLibSectionTitle(this.isVulnerability, this.isVulnerabilityBased,this.libraryMarkdownParams.getName(),this.libraryMarkdownParams.getDependencyFilePath(),this.libraryMarkdownParams.getPath(),false,this.libraryMarkdownParams.getDescription()));
        result.append("\n").append("<p>").append("\n\n");

        // The home page is escaped once and used both as the link target and the text.
        if (StringUtils.isNotBlank(this.libraryMarkdownParams.getHomepage())) {
            String homepage = StringEscapeUtils.escapeHtml4(this.libraryMarkdownParams.getHomepage());
            String link = "<a href=\"" + homepage + "\">" + homepage + "</a>";
            result.append(this.createParagraph("Library home page", link)).append("\n\n");
        }

        if(includeHierarchy) {
            result.append(helper.createPackageDependencyHierarchy(this.isVulnerability, this.libraryMarkdownParams.getDependencyTree()));
        }

        // The commit section needs both a non-blank id and a non-blank URL; the branch section
        // needs a non-null, nonempty collection.
        if (StringUtils.isNotBlanks(this.commitId,this.commitUrl)){
            result.append("\n").append(helper.createCommitSection(this.commitId,this.commitUrl));
        }

        if (this.branchNames != null && !this.branchNames.isEmpty()) {
            result.append("\n").append(helper.createBranchesSection(branchNames));
        }
        return result.toString();
    }
}
