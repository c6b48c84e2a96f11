/*
 * Renders the body of the repository-level GitHub issue for the latest scan. It writes scan
 * metadata, an unchecked manual-scan checkbox between hidden markers, and a findings section
 * capped at FINDING_COUNT_LIMIT minus the model's ignored-alert count. When the findings outnumber
 * that cap, it also adds an overview table of vulnerability types. createMarkdown sets
 * platformName and the rewritten commit URL before the helpers run. The helpers append to the same
 * StringBuilder and read those values.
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

/**
 * Message template for the project level SAST GitHub issue.
 */
public class SastRepoIssueMarkdown implements Markdown {

    /**
     * This is the base number of findings shown; the effective cap subtracts the model's alerts to
     * ignore, so 10 minus 3 gives 7.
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

        // The cast throws ClassCastException if the model holds any other issue type.
        SastRepoIssue issue = (SastRepoIssue) this.model.getLorleRixIssue();

        // This mutates the caller's model, and createFindingsSection later passes the rewritten
        // URL into its options.
        this.model.setCommitUrl(this.model.getCommitUrl().replace("/commit/", "/blob/"));

        // This must run before createFindingsSection, which uses platformName as the link text.
        this.platformName = issue.getScanResults().isUnifiedPlatform() ? "Mend Application" : "Mend SAST Application";

        SastScanResults scanResults = issue.getScanResults();

        StringBuilder builder = new StringBuilder();
        builder.append("# Code Security Report\n");

        builder.append("\n\n### Scan Metadata\n\n");
        builder.append("**Latest Scan:** ");
        String startTime = scanResults.getStartTime();
        if (StringUtils.isNotBlankOrWhitespace(startTime)) {
            // No time zone is set, so the time is formatted in the JVM's default zone, and unlike
            // the finding issue no zone name is printed.
            String dateFormat = "yyyy-MM-dd hh:mmaa";
            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);

            builder.append(dateFormatter.format(DateTimeUtils.parseDate(startTime, null))
                    .replace("AM", "am").replace("PM", "pm"));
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
        // The count is the list size, and asterisks are escaped so Markdown does not read them as
        // emphasis; for example, a name A*B prints as A\*B.
        builder.append(scanResults.getLanguages().size());
        builder.append(" (");
        String languages = scanResults.getLanguages().stream()
                .map(language -> language.replace("*", "\\*"))
                .collect(Collectors.joining(", "));
        builder.append(languages);
        builder.append(")");
        builder.append("\n");

        builder.append("<!-- SAST-MANUAL-SCAN-START -->\n");
        builder.append("- [ ] Check this box to manually trigger a scan \n");
        builder.append("<!-- SAST-MANUAL-SCAN-END -->\n");
        builder.append("> <strong>Note:</strong> GitHub may take a few seconds to process actions triggered via checkboxes.\n" +
                "Please wait until the change is visible before continuing.\n\n");

        if (scanResults.getFindings() != null && !scanResults.getFindings().isEmpty()) {
            createFindingsSection(scanResults, builder);
        }

        // For a non-empty list, the overview appears exactly when the findings section used the
        // Most Relevant heading; for example, 12 findings with 2 ignored exceed the cap of 8.
        if (scanResults.getFindings() != null && (scanResults.getFindings().size() > FINDING_COUNT_LIMIT - this.model.getNumberOfAlertsToIgnore())) {
            createOverviewSection(builder, scanResults.getVulnerabilityOverviews());
        }

        return builder.toString();
    }

    private void createFindingsSection(SastScanResults scanResults, StringBuilder builder) {
        List<SastFinding> findings = scanResults.getFindings();
        // An ignored count of 10 or more makes the cap zero or negative, so any non-empty list
        // takes the Most Relevant branch.
        int displayedFindingsCount = FINDING_COUNT_LIMIT - this.model.getNumberOfAlertsToIgnore();

        if (findings.size() > displayedFindingsCount) {
            builder.append("\n\n### Most Relevant Findings\n");
            builder.append("> The list below presents the ").append(displayedFindingsCount).append(" most relevant findings that need your attention. ");
            // An empty results URL drops the link sentence, and a null one throws
            // NullPointerException.
            if (!scanResults.getResultsUrl().isEmpty()) {
                String projectLatestScanUrl = getProjectLatestScanUrl(scanResults.getResultsUrl());
                builder.append(String.format("To view information on the remaining findings, navigate to the [%s](%s).", this.platformName, projectLatestScanUrl));
            }
            builder.append("\n\n");
        } else {
            builder.append("\n\n### Finding Details\n");
        }

        // createMarkdown only calls this method with a non-empty list, so this check always passes
        // here.
        if (ObjectUtils.isNotEmpty(findings)) {
            String branchName = "";
            // The first base branch name feeds the location links; with no issue or no branches,
            // it stays empty.
            if (ObjectUtils.isNotEmpty(this.model.getLorleRixIssue()) && ObjectUtils.isNotEmpty(this.model.getLorleRixIssue().getBranchNames())) {
                branchName = this.model.getLorleRixIssue().getBranchNames().stream().findFirst().orElse("");
            }

            var options = MarkdownOptions.builder()
                    .commitUrl(this.model.getCommitUrl())
                    .resultsUrl(scanResults.getResultsUrl())
                    .branchName(branchName)
                    .suppressionReasons(scanResults.getSuppressionReasons())
                    .suppressionEnabled(scanResults.isSuppressionEnabled())
                    .suppressionRequestEnabled(scanResults.isSuppressionRequestEnabled())
                    .applyRemediationUsingCommit(false) // remediation is not applied using a commit
                    .noRemediationPreview(false) // remediation preview is displayed on GH issues
                    .includeDateColumn(true)
                    .commentActionsEnabled(scanResults.isCommentActionsEnabled())
                    .codeTrainingEnabled(scanResults.isCodeTrainingEnabled())
                    .build();

            SastCommonMarkdown.findingsMarkdown(builder, findings, displayedFindingsCount, options, this.jsonSerializer);
        }
    }

    /**
     * Turns a scan-specific results URL into the project's latest-scan page. When the URL has a
     * project= parameter and a /scans/<hex or dash id>/sast segment, that segment becomes
     * /applications/sast; any other URL is returned unchanged.
     */
    private static String getProjectLatestScanUrl(String resultsUrl) {
        String scanUuidRegex = "/scans/[A-Fa-f0-9-]+/sast";
        // matches must fit the whole string, so the surrounding .+ demand at least one character
        // before and after the segment.
        if (resultsUrl.contains("project=") && resultsUrl.matches(".+" + scanUuidRegex + ".+")) {
            return resultsUrl.replaceAll(scanUuidRegex, "/applications/sast");
        }
        return resultsUrl;
    }

    private void createOverviewSection(StringBuilder builder, List<SastVulnerabilityOverview> overviews) {
        builder.append("\n\n### Findings Overview\n\n");
        // There is one row per overview, in the given order: the severity icon before the severity
        // text, the name, a linked CWE id, comma-joined languages and the count.
        builder.append("\n\n| Severity | Vulnerability Type | CWE | Language | Count |\n");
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
