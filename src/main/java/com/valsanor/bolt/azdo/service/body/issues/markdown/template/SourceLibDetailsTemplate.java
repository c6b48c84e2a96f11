/*
 * Renders one source library for an issue body. The output is the section title from
 * VulnerabilityDetailsTemplateHelper, an optional escaped description and home page link, commit
 * and branch sections when their data is present, and a count and list of source file paths. All
 * inputs are read from the publish model in the constructor; createTemplate only reads the fields.
 */
package com.valsanor.bolt.azdo.service.body.issues.markdown.template;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssueSourceLibrary;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.common.utils.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;

import java.util.Collection;

/**
 * Renders a single source library: title, description, home page, commit, branches and its source
 * files. The paragraph and details block opened after the title are left open for the caller to
 * close, as PackageDetailsTemplate does.
 */
public class SourceLibDetailsTemplate extends BaseTemplate {
    private final VulnerabilityDetailsTemplateHelper helper = new VulnerabilityDetailsTemplateHelper();
    private IssueSourceLibrary sourceLibMarkdownParams;
    private String commitId;
    private String commitUrl;
    private Collection<String> branchNames;
    /**
     * True when the issue is a VulnerabilityIssue. It is passed to the title helper and adds the
     * Vulnerable prefix to the source file heading.
     */
    boolean isVulnerability;
    /**
     * Passed to the title helper alongside isVulnerability.
     */
    boolean isVulnerabilityBased;

    public SourceLibDetailsTemplate(IssuePublishModel model) {
        // The issue's single library must be an IssueSourceLibrary, or this cast throws.
        this.sourceLibMarkdownParams = (IssueSourceLibrary) model.getLorleRixIssue().getSingleLibrary();
        this.commitId = model.getCommitId();
        this.commitUrl = model.getCommitUrl();
        this.branchNames = model.getLorleRixIssue().getBranchNames();
        this.isVulnerability = model.getLorleRixIssue() instanceof VulnerabilityIssue;
        this.isVulnerabilityBased = model.isVulnerabilityBased();
    }

    public String createTemplate() {
        StringBuilder result = new StringBuilder();
        // Only the library name is supplied; the other title arguments are given as null or false.
        result.append(helper.createPackageLibSectionTitle(isVulnerability, isVulnerabilityBased, sourceLibMarkdownParams.getName(),
                null, null, false, null));
        result.append("\n").append("<p>").append("\n\n");
        if (StringUtils.isNotBlank(sourceLibMarkdownParams.getDescription())) {
            result.append(createParagraph(StringEscapeUtils.escapeHtml4(sourceLibMarkdownParams.getDescription()))).append("\n\n");
        }
        if (StringUtils.isNotBlank(sourceLibMarkdownParams.getHomepage())) {
            String homepage = StringEscapeUtils.escapeHtml4(sourceLibMarkdownParams.getHomepage());
            // The escaped home page serves as both the href and the link text. Because escapeHtml4
            // turns quotes into entities, a quote in the value cannot end the attribute early.
            String link = "<a href=\"" + homepage + "\">" + homepage + "</a>";
            result.append(createParagraph("Library home page", link)).append("\n\n");
        }
        // The commit section is added only when isNotBlanks accepts both the id and the url.
        if (StringUtils.isNotBlanks(commitId, commitUrl)) {
            result.append("\n").append(helper.createCommitSection(commitId, commitUrl));
        }
        // A null or empty branch collection adds no branch section.
        if (branchNames != null && !branchNames.isEmpty()) {
            result.append("\n").append(helper.createBranchesSection(branchNames));
        }
        // The count is the full inventory size, including files with a blank local path that the
        // loop below skips. With three files and one blank path, the heading says 3 and only two
        // entries follow.
        result.append("\n<p>").append(isVulnerability ? "Vulnerable " : "").append("Source Files (")
                .append(sourceLibMarkdownParams.getSourceFileInventory().size()).append(")</p>\n");
        for (SourceFile sourceFile : sourceLibMarkdownParams.getSourceFileInventory()) {
            if (StringUtils.isNotBlank(sourceFile.getLocalPath())) {
                // Each path gets its own paragraph, preceded by a fixed HTML character reference
                // and in bold.
                result.append(createParagraph("&#10060; <b>" + StringEscapeUtils.escapeHtml4(sourceFile.getLocalPath()) + "</b>")).append("\n");
            }
        }
        return result.toString();
    }
}
