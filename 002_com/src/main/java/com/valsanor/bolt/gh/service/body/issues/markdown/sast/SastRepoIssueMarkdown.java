/*
 * Builds the markdown body for a repository-wide code security report. createMarkdown writes scan
 * metadata and a checkbox block between HTML comment markers. It then calls createFindingsSection,
 * which caps the rendered findings at FINDING_COUNT_LIMIT minus the model's number of alerts to
 * ignore. When findings exceed that cap, createOverviewSection appends a per-type summary table.
 * All three methods append to one StringBuilder, and getProjectLatestScanUrl rewrites the results
 * link used in the truncation note.
 */
package com.valsanor.bolt.gh.service.body.issues.markdown.sast;

import com.valsanor.bolt.gh.service.body.checks.markdown.sast.SastCommonMarkdown;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.sast.SastVulnerabilityOverview;
import com.valsanor.bolt.model.scan.results.issues.sast.SastRepoIssue;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.markdown.sast.MarkdownOptions;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

public class SastRepoIssueMarkdown implements Markdown {
    /**
     * The effective display count is this value minus getNumberOfAlertsToIgnore(); with 3 ignored
     * alerts, 7 findings are shown.
     */
    private static final int FINDING_COUNT_LIMIT = 10;

    private final IssuePublishModel model;
    private final JsonSerializer jsonSerializer;
    private String platformName;

    public SastRepoIssueMarkdown(IssuePublishModel model, JsonSerializer jsonSerializer) {
        this.model = model;
        this.jsonSerializer = jsonSerializer;
    }

    @Override
    public String createMarkdown() {

        SastRepoIssue issue = (SastRepoIssue) model.getLorleRixIssue();
        // This must run before createFindingsSection, which reads the rewritten URL back from the
        // model for its options.
        model.setCommitUrl(model.getCommitUrl().replace("/commit/","/blob/"));
        // Assigned here because createFindingsSection uses platformName as the link text in its
        // truncation note.
        platformName = issue.getScanResults().isUnifiedPlatform() ? "Mend Application" : "Mend SAST Application";
        SastScanResults scanResults = issue.getScanResults();

        StringBuilder builder = new StringBuilder();
        builder.append("# Code Security Report\n");
        builder.append("\n\n");
        builder.append("### Scan Metadata\n");
        builder.append("\n");
        builder.append("**Latest Scan:** ");
        String startTime = scanResults.getStartTime();
        // No time zone is set on this formatter, so the JVM default zone applies, and no zone
        // suffix is printed.
        if (StringUtils.isNotBlankOrWhitespace(startTime)) {
            String dateFormat = "yyyy-MM-dd hh:mmaa";
            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
            builder.append(dateFormatter.format(DateTimeUtils.parseDate(startTime, null)).replace("AM","am").replace("PM","pm"));
        }
        builder.append("\n");
        builder.append("**Total Findings:** ");
        builder.append(scanResults.getTotalVulnerabilities());
        builder.append(" | **New Findings:** ");
        builder.append(scanResults.getNewFindingsCount());
        builder.append(" | **Resolved Findings:** ");
        builder.append(scanResults.getResolvedFindingsCount());
        builder.append("\n");
        builder.append("**Tested Project Files:** ");
        builder.append(scanResults.getTestedFiles());
        builder.append("\n");
        builder.append("**Detected Programming Languages:** ");
        // getLanguages() must be non-null; its size is printed first and then the joined names.
        builder.append(scanResults.getLanguages().size());
        builder.append(" (");
        // Asterisks are escaped so a language name containing "*" renders literally instead of
        // starting emphasis.
        String languages = scanResults.getLanguages().stream()
            .map(l -> l.replace("*", "\\*"))
            .collect(Collectors.joining(", "));
        builder.append(languages);
        builder.append(")");
        builder.append("\n");
        builder.append("<!-- SAST-MANUAL-SCAN-START -->\n");
        builder.append("- [ ] Check this box to manually trigger a scan \n");
        builder.append("<!-- SAST-MANUAL-SCAN-END -->\n");
        builder.append("> <strong>Note:</strong> GitHub may take a few seconds to process actions triggered via checkboxes.\n" +
            "Please wait until the change is visible before continuing.\n\n");


        // An empty or null findings list skips the details section entirely.
        if (scanResults.getFindings() != null && !scanResults.getFindings().isEmpty()) {
            createFindingsSection(scanResults, builder);
        }

        // if there are more findings than can be displayed, create the overview
        if (scanResults.getFindings() != null && scanResults.getFindings().size() > FINDING_COUNT_LIMIT - this.model.getNumberOfAlertsToIgnore()) {
            // This uses the same threshold as the "Most Relevant Findings" branch. For example, 12
            // findings with 0 ignored gives 12 > 10, so the truncated list and this table both
            // appear.
            createOverviewSection(builder, scanResults.getVulnerabilityOverviews());
        }

        return builder.toString();
    }


    private void createFindingsSection(SastScanResults scanResults, StringBuilder builder) {
        List<SastFinding> findings = scanResults.getFindings();
        // For example, 10 minus 2 ignored alerts gives 8; the header and the helper call below
        // share this value.
        int displayedFindingsCount = FINDING_COUNT_LIMIT - this.model.getNumberOfAlertsToIgnore();
        if (findings.size() > displayedFindingsCount) {
            builder.append("\n\n### Most Relevant Findings\n");
            builder.append("> The list below presents the ");
            builder.append(displayedFindingsCount);
            builder.append(" most relevant findings that need your attention. ");
            // getResultsUrl() must be non-null; an empty URL drops the sentence pointing to the
            // remaining findings.
            if (!scanResults.getResultsUrl().isEmpty()) {
            	String projectLatestScanUrl = getProjectLatestScanUrl(scanResults.getResultsUrl());
                builder.append(String.format("To view information on the remaining findings, navigate to the [%s](%s).",
                        this.platformName, projectLatestScanUrl));
            }
            builder.append("\n\n");
        } else {
            builder.append("\n\n### Finding Details\n");
        }
        if (ObjectUtils.isNotEmpty(findings)) {
        	String branchName="";
        	if(ObjectUtils.isNotEmpty(model.getLorleRixIssue()) && ObjectUtils.isNotEmpty(model.getLorleRixIssue().getBranchNames())) {
            	branchName= model.getLorleRixIssue().getBranchNames().stream().findFirst().orElse("");
            }
            // Unlike the single-finding issue, the report shows the remediation preview and a date
            // column.
            MarkdownOptions options = MarkdownOptions.builder()
                    .commitUrl(model.getCommitUrl())
                    .resultsUrl(scanResults.getResultsUrl())
					.branchName(branchName)
                    .suppressionEnabled(scanResults.isSuppressionEnabled())
                    .suppressionRequestEnabled(scanResults.isSuppressionRequestEnabled())
                    .applyRemediationUsingCommit(false)
                    .noRemediationPreview(false)
                    .includeDateColumn(true)
                    .build();
            // The full list is passed, with displayedFindingsCount as the count argument.
            SastCommonMarkdown.findingsMarkdown(builder, findings, displayedFindingsCount, options, this.jsonSerializer);
        }
    }

    /**
     * The URL is rewritten only if it contains "project=" and a "/scans/<hex or dash>/sast"
     * segment with at least one character on each side. For example,
     * ".../scans/ab12-cd/sast?project=x" becomes ".../applications/sast?project=x". Any other
     * input is returned unchanged.
     */
    private static String getProjectLatestScanUrl(String resultsUrl) {
    	String scanUuidRegex = "/scans/[A-Fa-f0-9-]+/sast";
    	String projectLatestScanUrl = resultsUrl;
    	if (resultsUrl.contains("project=") && resultsUrl.matches(".+" + scanUuidRegex + ".+")) {
    		projectLatestScanUrl = resultsUrl.replaceAll(scanUuidRegex, "/applications/sast");
    	}
		return projectLatestScanUrl;
	}

    /**
     * Appends one table row per overview entry: a severity image plus text, the type name, a CWE
     * link, the languages joined by commas, and the count.
     */
    private void createOverviewSection(StringBuilder builder, List<SastVulnerabilityOverview> overviews) {
        builder.append("\n\n### Findings Overview\n\n");

        // create table headers
        builder.append("\n\n| Severity | Vulnerability Type | CWE | Language | Count |\n");
        // The separator row is what makes the header line render as a table.
        builder.append("|-|-|-|-|-|\n");

        for (SastVulnerabilityOverview overview : overviews) {
            builder.append("|");
            builder.append(String.format("%s %s", SastCommonMarkdown.getSeverityImage(overview.getSeverity()), overview.getSeverity()));
            builder.append("|");
            builder.append(overview.getName());
            builder.append(String.format("|[%s](%s)|", overview.getCweId(), overview.getCweUrl()));
            builder.append(String.join(", ", overview.getLanguages()));
            builder.append("|");
            builder.append(overview.getCount());
            builder.append("|\n");
        }
    }

}
