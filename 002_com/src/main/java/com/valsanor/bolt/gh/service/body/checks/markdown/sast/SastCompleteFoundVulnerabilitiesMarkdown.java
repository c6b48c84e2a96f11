/*
 * Builds the check-run body for a completed scan that found vulnerabilities, as three collapsible
 * HTML sections for new, resolved and overall findings, followed by a scan token row.
 * createMarkdown first rewrites the commit URL on the shared publish model and sets platformName.
 * It then calls the three section writers in order, and each one appends to the same
 * StringBuilder. The conclusion is always "failure" and the status is always "completed", whatever
 * the counts are.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.common.markdown.sast.MarkdownOptions;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

public class SastCompleteFoundVulnerabilitiesMarkdown extends SastCheckRunMarkdown {

    /**
     * Icon shown next to the message when there are no new findings.
     */
    private final String SUCCESS_IMAGE = "https://assets.examplesoft.example/completed_success.png";
    /**
     * Icon that starts the overall findings sentence.
     */
    private final String FAILURE_IMAGE = "https://assets.examplesoft.example/completed_action_required.png";
    /**
     * Upper bound on new-finding rows, before numberOfAlertsToIgnore lowers it further.
     */
    private final int MAX_DISPLAYED_NEW_FINDINGS = 10;
    /**
     * Upper bound on resolved-finding table rows; findings past this bound are summarised by type
     * in one sentence.
     */
    private final int MAX_DISPLAYED_RESOLVED_FINDINGS = 50;
    /**
     * Set by createMarkdown before any section runs; newFindingsMarkdown reads it for link labels,
     * so the section writers depend on that order.
     */
    private String platformName;

    public SastCompleteFoundVulnerabilitiesMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The cast holds because the constructor only accepts a SastCheckRunPublishModel.
        SastCheckRunPublishModel scanResults = (SastCheckRunPublishModel) checkRunPublishModel;
        // Finding links point to file blobs rather than to the commit view
        scanResults.setCommitUrl(scanResults.getCommitUrl().replace("/commit/", "/blob/"));
        // The unified-platform flag on the scan results picks the label used in the "remaining
        // findings" links.
        this.platformName = scanResults.getScanResults().isUnifiedPlatform() ? "Examplesoft Application" : "Examplesoft SAST Application";
        StringBuilder builder = new StringBuilder();

        // The call order here fixes the section order in the output: new, resolved, overall.
        this.newFindingsMarkdown(scanResults, builder);
        this.resolvedFindingsMarkdown(scanResults, builder);
        this.overallFindingsMarkdown(scanResults, builder);

        // Append the scan token row
        builder.append("\n<br>\n");
        builder.append(this.createScanTokenRow());
        return builder.toString();
    }

    /**
     * Writes the "New findings" section; the wording depends on the count, the number of alerts to
     * ignore and whether the scan ran on the base branch.
     */
    private void newFindingsMarkdown(SastCheckRunPublishModel scanResults, StringBuilder builder) {
        SastScanResults result = scanResults.getScanResults();
        int newFindingsCount = result.getNewFindingsCount();

        builder.append("<details open>\n");
        builder.append("<summary>\n\n");
        builder.append("### New findings");
        // The count appears in the heading only when it is positive, so a zero count gives a bare
        // heading.
        if (newFindingsCount > 0) {
            builder.append(String.format(" (%d)", newFindingsCount));
        }
        builder.append("</summary>\n\n");

        // With zero new findings the section is only the success message; the base-branch flag
        // decides between "since your last commit" and "in comparison to the base branch".
        if (newFindingsCount == 0) {
            builder.append(
                    String.format("<a href='#'><img src='%s' width=20 height=20></a>",
                            SUCCESS_IMAGE));
            builder.append(
                    " Congratulations! The Code Security Check detected **no new findings**");
            if (scanResults.isBaseBranch()) {
                builder.append(" since your last commit. ");
            } else {
                builder.append(" in comparison to the base branch. ");
            }
            builder.append("Your changes are safe and sound.\n\n");
        } else {
            int numberOfAlertsToIgnore = scanResults.getNumberOfAlertsToIgnore();
            // Example: 25 new findings with 3 to ignore gives min(25, 10) - 3 = 7 rows. With 12 to
            // ignore the result is -2, which the next line clamps to 0.
            int displayedFindingsCount = Math.min(newFindingsCount, MAX_DISPLAYED_NEW_FINDINGS) - numberOfAlertsToIgnore;
            displayedFindingsCount = Math.max(0, displayedFindingsCount);

            // The partial-results notice takes priority over the "most relevant" notice, so a
            // positive ignore count always produces it, even when the total is at or below the
            // cap.
            if (numberOfAlertsToIgnore > 0) {
                builder.append(String.format(
                        "> Partial results (%d out of %d new findings) are displayed below due to a content size limitation in GitHub. ", displayedFindingsCount,
                        newFindingsCount));
                // An empty results URL drops the pointer sentence; a null one would throw here.
                if (!result.getResultsUrl().isEmpty()) {
                    builder.append(String.format("To view information on the remaining findings, navigate to the [%s](%s).", this.platformName, result.getResultsUrl()));
                }
            } else if (newFindingsCount > MAX_DISPLAYED_NEW_FINDINGS) {
                builder
                        .append(String.format(
                                "> The list below presents the %d most relevant findings that need your attention. ",
                                MAX_DISPLAYED_NEW_FINDINGS));
                if (!result.getResultsUrl().isEmpty()) {
                    builder.append(String.format("To view information on the remaining findings, navigate to the [%s](%s).", this.platformName, result.getResultsUrl()));
                }
            } else if (newFindingsCount == 1) {
                builder.append("> The Code Security Check detected a total of **1 new finding**.");
            } else {
                builder.append(
                        String.format(
                                "> The Code Security Check detected a total of **%d new findings**.",
                                newFindingsCount));
            }

            builder.append("\n\n");
            // The notice above is written even when the findings list is null or empty; only the
            // table is skipped.
            if (ObjectUtils.isNotEmpty(result.getNewFindings())) {
                // These options turn off suppression and remediation commits and add a date
                // column. The branch name is left empty.
                MarkdownOptions markdownOptions =
                        MarkdownOptions.builder()
                                .commitUrl(scanResults.getCommitUrl())
                                .resultsUrl(result.getResultsUrl())
                                .branchName("")
                                .suppressionEnabled(false)
                                .suppressionRequestEnabled(false)
                                .applyRemediationUsingCommit(false)
                                .noRemediationPreview(false)
                                .includeDateColumn(true)
                                .build();
                // displayedFindingsCount is passed as the row limit, so at most that many findings
                // are rendered.
                SastCommonMarkdown.findingsMarkdown(
                        builder,
                        result.getNewFindings(),
                        displayedFindingsCount,
                        markdownOptions,
                        null);
            }
        }
        builder.append("</details>\n\n");
    }

    /**
     * Writes the "Resolved findings" section, using a six-column HTML table of up to 50 rows plus
     * a per-type summary for any rows beyond that.
     */
    private void resolvedFindingsMarkdown(SastCheckRunPublishModel scanResults, StringBuilder builder) {
        List<SastFinding> resolvedFindings = scanResults.getScanResults().getResolvedFindings();
        int resolvedFindingsCount = scanResults.getScanResults().getResolvedFindingsCount();

        builder.append("<details open>\n");
        builder.append("<summary>\n\n");
        builder.append("### Resolved findings");

        String scanStatus = scanResults.getScanResults().getStatus();
        // Details are shown only when at least one finding was resolved and the status equals
        // "Finished" in any letter case; a null status would throw here.
        boolean displayResolvedFindingsDetails = resolvedFindingsCount > 0 && scanStatus.equalsIgnoreCase("Finished");
        if (displayResolvedFindingsDetails) {
            builder.append(String.format(" (%d)", resolvedFindingsCount));
        }
        builder.append("</summary>\n\n");

        if (displayResolvedFindingsDetails) {
            if (resolvedFindingsCount == 1) {
                builder.append("> With your last commit you resolved 1 finding.\n\n");
            } else {
                builder.append(String.format("> With your last commit you resolved %d findings.\n\n", resolvedFindingsCount));
            }

            // Resolved findings are rendered as a plain HTML table
            builder.append("<table role='table'>");
            builder.append("<thead><tr>");
            builder.append("<th>Severity</th>");
            builder.append("<th>Vulnerability Type</th>");
            builder.append("<th>CWE</th>");
            builder.append("<th>File</th>");
            builder.append("<th>Data Flows</th>");
            builder.append("<th>Detected</th>");
            builder.append("</tr></thead>");
            builder.append("<tbody>");
            if (ObjectUtils.isNotEmpty(resolvedFindings)) {
                // Each of the first 50 findings becomes one table row built by SastCommonMarkdown,
                // using the rewritten blob URL.
                resolvedFindings.stream()
                        .limit(MAX_DISPLAYED_RESOLVED_FINDINGS)
                        .forEach(finding -> {
                            SastCommonMarkdown.findingDetailsMarkdown(builder, finding, scanResults.getCommitUrl(), true);
                        });
                builder.append("</tbody></table>\n\n");
                // Example: 53 resolved findings, of which the 3 extra are two of type A and one of
                // type B, produce "Additionally, 2 [A](url) Findings, 1 [B](url) Findings were
                // resolved." Findings with an empty type are left out. Entry order follows the map
                // and is not sorted.
                if (resolvedFindings.size() > MAX_DISPLAYED_RESOLVED_FINDINGS) {
                    String moreResolvedFindings = resolvedFindings.stream().skip(MAX_DISPLAYED_RESOLVED_FINDINGS)
                            .filter(f -> ObjectUtils.isNotEmpty(f.getType()))
                            .collect(Collectors.toMap(SastFinding::getType, f -> 1L, Long::sum)).entrySet().stream()
                            .map(m -> String.format("%d [%s](%s) Findings", m.getValue(), m.getKey().getName(), m.getKey().getCweUrl()))
                            .collect(Collectors.joining(", ", "Additionally, ", " were resolved."));
                    builder.append(moreResolvedFindings);
                }
            }
        } else {
            // When the scan has not finished, the scan message, if present, is appended as its own
            // sentence with a period added.
            if (!scanStatus.equalsIgnoreCase("Finished")) {
                builder.append("> Information about resolved findings is not available.");
                String scanMessage = scanResults.getScanResults().getMessage();
                if (ObjectUtils.isNotEmpty(scanMessage)) {
                    builder.append(String.format(" %s.", scanMessage));
                }
            } else {
                // A finished scan with zero resolved findings uses the same base-branch wording as
                // the new-findings section.
                builder.append("> No findings were resolved");
                if (scanResults.isBaseBranch()) {
                    builder.append(" since your last commit.");
                } else {
                    builder.append(" in comparison to the base branch.");
                }
            }
        }

        builder.append("\n\n</details>\n\n");
    }

    /**
     * Writes the "Overall findings" section: the total count, and a high-severity clause added
     * only when that count is positive.
     */
    private void overallFindingsMarkdown(SastCheckRunPublishModel scanResults, StringBuilder builder) {
        builder.append("<details open>\n");
        builder.append("<summary>\n\n");
        builder.append("### Overall findings\n\n");
        builder.append("</summary>\n\n");
        builder.append(String.format("<a href='#'><img src='%s' width=18 height=18></a>", FAILURE_IMAGE));
        // The bold markup opened here is closed in both branches below, together with the trailing
        // period.
        builder.append("The Code Security Check detected a total of **")
                .append(scanResults.getScanResults().getTotalVulnerabilities()).append(" findings");
        if (scanResults.getScanResults().getHighSeverityFindings() > 0) {
            builder.append(", ").append(scanResults.getScanResults().getHighSeverityFindings())
                    .append(" of them high severity");
        }
        // A non-empty results URL adds a link sentence; otherwise the bold text and the sentence
        // are simply closed.
        if (!scanResults.getScanResults().getResultsUrl().isEmpty()) {
            builder.append(String.format("**. More details about the overall state can be found in the [Examplesoft Application](%s).", scanResults.getScanResults().getResultsUrl()));
        } else {
            builder.append("**.");
        }
        builder.append("</details>\n\n");
    }

    @Override
    public String getConclusion() {
        // Fixed as a failure because this body is only used when vulnerabilities were found.
        return "failure";
    }

    @Override
    public String getStatus() {
        return "completed";
    }
}
