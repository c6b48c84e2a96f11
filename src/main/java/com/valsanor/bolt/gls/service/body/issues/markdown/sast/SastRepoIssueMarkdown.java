/*
 * Builds the repository-level issue body for a static-analysis scan. It writes a metadata block
 * (scan time, finding counts, tested files and languages) and a checkbox that asks for a manual
 * scan. Then come a findings section and, when the finding count exceeds the shown count, an
 * overview table by vulnerability type. The shown count is FINDING_COUNT_LIMIT minus the model's
 * number of alerts to ignore. Like the single-finding body, it rewrites the commit URL on the
 * publish model first.
 */
package com.valsanor.bolt.gls.service.body.issues.markdown.sast;

import com.valsanor.bolt.gls.service.body.checks.markdown.sast.SastCommonMarkdown;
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
     * Base number of findings listed in detail; the model's alerts-to-ignore count is subtracted
     * from it.
     */
    private static final int FINDING_COUNT_LIMIT = 10;

    private final IssuePublishModel model;
    private final JsonSerializer jsonSerializer;

    public SastRepoIssueMarkdown(IssuePublishModel model, JsonSerializer jsonSerializer) {
        this.model = model;
        this.jsonSerializer = jsonSerializer;
    }

    @Override
    public String createMarkdown() {
        SastRepoIssue issue = (SastRepoIssue) model.getLorleRixIssue();

        // Every "/commit/" becomes "/blob/", and the URL is written back to the model so the
        // findings section below reads the rewritten value.
        model.setCommitUrl(model.getCommitUrl().replace("/commit/", "/blob/"));
        SastScanResults scanResults = issue.getScanResults();
        StringBuilder builder = new StringBuilder();

        // issue description
        builder.append("\n\n").append("### Scan Metadata").append("\n\n");

        builder.append("**Latest Scan:** ");
        String startTime = scanResults.getStartTime();
        if (StringUtils.isNotBlankOrWhitespace(startTime)) {
            // No time zone is set here, so the formatter uses the JVM default zone and prints no
            // zone name; AM/PM is lowercased.
            String dateFormat = "yyyy-MM-dd hh:mmaa";
            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
            builder.append(dateFormatter.format(DateTimeUtils.parseDate(startTime, null)).replace("AM", "am").replace("PM", "pm"));
        }
        builder.append("\n\n");
        builder.append("**Total Findings:** ").append(scanResults.getTotalVulnerabilities())
                .append(" | ")
                .append("**New Findings:** ").append(scanResults.getNewFindingsCount())
                .append(" | ")
                .append("**Resolved Findings:** ").append(scanResults.getResolvedFindingsCount())
                .append("\n\n");
        builder.append("**Tested Project Files:** ").append(scanResults.getTestedFiles())
                .append("\n\n");
        // Prints the language count and then the names, with each asterisk escaped by a backslash
        // so Markdown does not read it as emphasis; two languages A and B give "2 (A, B)".
        builder.append("**Detected Programming Languages:** ").append(scanResults.getLanguages().size()).append(" (")
                .append(scanResults.getLanguages().stream().map(l -> l.replace("*", "\\*")).collect(Collectors.joining(", ")))
                .append(")").append("\n\n");
        // The checkbox sits between two HTML comment markers that delimit the manual-scan block
        // within the body.
        builder.append("<!-- SAST-MANUAL-SCAN-START -->\n");
        builder.append("- [ ] Check this box to manually trigger a scan \n");
        builder.append("<!-- SAST-MANUAL-SCAN-END -->\n");
        builder.append("> <strong>Note:</strong> GitLab may take a few seconds to process actions triggered via checkboxes.\n" +
                "Please wait until the change is visible before continuing.\n\n");

        if (scanResults.getFindings() != null && !scanResults.getFindings().isEmpty()) {
            createFindingsSection(scanResults, builder);
        }
        // With 3 alerts to ignore the shown count is 7. Twelve findings give the most-relevant
        // heading plus this overview, while seven findings give the finding-details heading and no
        // overview.
        if (scanResults.getFindings() != null && scanResults.getFindings().size() > (FINDING_COUNT_LIMIT - model.getNumberOfAlertsToIgnore())) {
            createOverviewSection(builder, scanResults.getVulnerabilityOverviews());
        }
        return builder.toString();
    }

    private void createFindingsSection(SastScanResults scanResults, StringBuilder builder) {
        List<SastFinding> findings = scanResults.getFindings();
        // Computed the same way as in createMarkdown, so the heading chosen here and the overview
        // decision there always agree.
        int displayedFindingsCount = FINDING_COUNT_LIMIT - model.getNumberOfAlertsToIgnore();

        if (findings.size() > displayedFindingsCount) {
            builder.append("\n\n### Most Relevant Findings\n");

            builder.append("> The list below presents the ").append(displayedFindingsCount)
                .append(" most relevant findings that need your attention. ");
            // The pointer to the remaining findings is added only for a non-empty results URL,
            // after that URL is turned into the project-level link.
            if (!scanResults.getResultsUrl().isEmpty()) {
                String projectLatestScanUrl = getProjectLatestScanUrl(scanResults.getResultsUrl());
                builder.append(String.format("To view information on the remaining findings, navigate to the [Mend Application](%s).", projectLatestScanUrl));
            }

            builder.append("\n\n");
        } else {
            builder.append("\n\n").append("### Finding Details").append("\n");
        }

        if (ObjectUtils.isNotEmpty(findings)) {
            String branchName = "";
            if (ObjectUtils.isNotEmpty(model.getLorleRixIssue()) && ObjectUtils.isNotEmpty(model.getLorleRixIssue().getBranchNames())) {
                branchName = model.getLorleRixIssue().getBranchNames().stream().findFirst().orElse("");
            }
            // Unlike the single-finding body, this list keeps the remediation preview and the date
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

            SastCommonMarkdown.findingsMarkdown(builder, findings, displayedFindingsCount, options, jsonSerializer);
        }
    }

    /**
     * Given a link to scan results, generate a URL to the latest scan data for the project
     * by replacing the "/scans/{scan id}/sast" path part with "/applications/sast".
     * <p>
     * The link is returned unchanged if it has no project parameter or no such scan path.
     * @param resultsUrl The results link related to a Mend Application scan
     * @return A URL to return to the project level scan data page in Mend Application
     */
    private static String getProjectLatestScanUrl(String resultsUrl) {

        // Matches a scan path whose id is hex digits and dashes, such as "/scans/ab12-cd34/sast",
        // which is replaced by "/applications/sast".
        String scanUuidRegex = "/scans/[A-Fa-f0-9-]+/sast";
        // matches tests the whole string, so the leading and trailing ".+" require at least one
        // character on each side of the scan path; a URL ending in the scan path is returned
        // unchanged.
        if (resultsUrl.contains("project=") && resultsUrl.matches(".+" + scanUuidRegex + ".+")) {
            return resultsUrl.replaceAll(scanUuidRegex, "/applications/sast");
        }

        return resultsUrl;
    }

    /**
     * Writes a Markdown table with one row per overview, in list order: severity with its image,
     * vulnerability type, CWE as a link, joined languages and count.
     */
    private void createOverviewSection(StringBuilder builder, List<SastVulnerabilityOverview> overviews) {
        builder.append("\n\n").append("### Findings Overview").append("\n\n");


        builder.append("\n\n");
        builder.append("| Severity | Vulnerability Type | CWE | Language | Count |").append("\n");
        builder.append("|-|-|-|-|-|").append("\n");
        for (SastVulnerabilityOverview overview : overviews) {
            // Each row takes the form |severity|type|[cwe](url)|languages|count|. The CWE format
            // string carries the pipes on both sides, so the language cell follows it directly.
            builder.append("|");
            builder.append(String.format("%s %s", SastCommonMarkdown.getSeverityImage(overview.getSeverity()), overview.getSeverity()));

            // vulnerability type
            builder.append("|");
            builder.append(overview.getName());
            // CWE
            builder.append(String.format("|[%s](%s)|", overview.getCweId(), overview.getCweUrl()));
            // languages
            builder.append(String.join(", ", overview.getLanguages()));
            // count
            builder.append("|").append(overview.getCount());
            builder.append("|");
            builder.append("\n");
        }

    }
}
