/*
 * Builds the check-run body for a finished scan that reported findings, as three collapsible
 * sections for new, resolved and overall findings, followed by the base class's token row.
 * createMarkdown first rewrites the model's commit URL from a commit path to a blob path. It then
 * calls the three section builders in order, all appending to one shared StringBuilder. Both the
 * new and resolved sections read that rewritten URL to build file links. getStatus reports
 * "failed" for this body.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.markdown.sast.MarkdownOptions;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

public class SastCompleteFoundVulnerabilitiesMarkdown extends SastCheckRunMarkdown {

    /**
     * Icons embedded as image tags: the success icon marks an empty new-findings section, and the
     * action-required icon always opens the overall section.
     */
    private final String SUCCESS_IMAGE = "https://assets.example/completed_success.png";
    private final String FAILURE_IMAGE = "https://assets.example/completed_action_required.png";

    // Displaying only top 10 findings initially; if there are more we display a link to the app to view the full details
    private final int MAX_DISPLAYED_NEW_FINDINGS = 10;
    /**
     * Caps the rows in the resolved table; resolved findings past this index are folded into one
     * per-type summary sentence instead of rows.
     */
    private final int MAX_DISPLAYED_RESOLVED_FINDINGS = 50;

    /**
     * Used only for the new-findings table, where it is handed to the shared findings renderer.
     */
    private final JsonSerializer jsonSerializer;

    public SastCompleteFoundVulnerabilitiesMarkdown(SastCheckRunPublishModel checkRunPublishModel, JsonSerializer jsonSerializer) {
        super(checkRunPublishModel);
        this.jsonSerializer = jsonSerializer;
    }

    @Override
    public String createMarkdown() {
        // The base-class field has a broader type, but this constructor only accepts this model
        // type, so the cast holds.
        SastCheckRunPublishModel sastCheckRunModel = (SastCheckRunPublishModel) checkRunPublishModel;

        // File links point to blob URLs, so the commit URL is converted
        sastCheckRunModel.setCommitUrl(sastCheckRunModel.getCommitUrl().replace("/commit/", "/blob/"));

        // Create Markdown:
        StringBuilder builder = new StringBuilder();

        // Order matters: the URL rewrite above must run before these calls, because the new and
        // resolved sections both take the commit URL from the mutated model.
        newFindingsMarkdown(sastCheckRunModel, builder);

        resolvedFindingsMarkdown(sastCheckRunModel, builder);

        overallFindingsMarkdown(sastCheckRunModel, builder);

        // Every body ends with a line break and then the token row supplied by the base class.
        builder.append("\n<br>\n");
        builder.append(createScanTokenRow());

        return builder.toString();
    }

    /**
     * Writes an open collapsible block whose heading shows the count only when it is above zero,
     * then either a success note or an explanatory note followed by the findings table.
     */
    private void newFindingsMarkdown(final SastCheckRunPublishModel sastCheckRunModel, StringBuilder builder) {
        SastScanResults scanResults = sastCheckRunModel.getScanResults();
        final int newFindingsCount = scanResults.getNewFindingsCount();

        builder.append("<details open>\n");
        builder.append("<summary>\n\n");
        builder.append("### New findings");
        if (newFindingsCount > 0) {
            builder.append(String.format(" (%d)", newFindingsCount));
        }
        builder.append("</summary>\n\n");

        if (newFindingsCount == 0) {
            builder.append(String.format("<a href='#'><img src='%s' width=20 height=20></a>", SUCCESS_IMAGE));
            builder.append(" Congratulations! The Code Security Check detected **no new findings**");
            // The wording follows the model's base-branch flag: since the last commit, or compared
            // to the base branch.
            if (sastCheckRunModel.isBaseBranch()) {
                builder.append(" since your last commit. ");
            } else {
                builder.append(" in comparison to the base branch. ");
            }
            builder.append("Your changes are safe and sound.\n\n");
        } else {
            final int numberOfAlertsToIgnore = sastCheckRunModel.getNumberOfAlertsToIgnore(); // Not all alerts will be shown due to GitLab limitations
            // The rows shown are the cap of 10 minus the alerts that must be dropped; for example,
            // 25 new findings with 3 to ignore gives min(25, 10) - 3 = 7, reported as 7 out of 25.
            int displayedFindingsCount =  Math.min(newFindingsCount, MAX_DISPLAYED_NEW_FINDINGS) - numberOfAlertsToIgnore;
            // For example, 4 findings with 6 to ignore gives -2, clamped here to 0.
            displayedFindingsCount = Math.max(0, displayedFindingsCount); // Sanity, don't display negative number...


            // Only one note is written: the size-limit note takes precedence over the top-10 note,
            // which takes precedence over the plain total with singular or plural wording.
            if (numberOfAlertsToIgnore > 0) {
                builder.append(String.format("> Partial results (%d out of %d new findings) are displayed below due to a content size limitation in GitLab. ", displayedFindingsCount, newFindingsCount));
                // The pointer sentence is added only when the results URL is non-empty; otherwise
                // the note stands alone.
                if (!scanResults.getResultsUrl().isEmpty()) {
                    builder.append(String.format("To view information on the remaining findings, navigate to the [Acme Application](%s).", scanResults.getResultsUrl()));
                }
            } else if (newFindingsCount > MAX_DISPLAYED_NEW_FINDINGS) {
                builder.append(String.format("> The list below presents the %d most relevant findings that need your attention. ", MAX_DISPLAYED_NEW_FINDINGS));
                if (!scanResults.getResultsUrl().isEmpty()) {
                    builder.append(String.format("To view information on the remaining findings, navigate to the [Acme Application](%s).", scanResults.getResultsUrl()));
                }
            } else if (newFindingsCount == 1) {
                builder.append("> The Code Security Check detected a total of **1 new finding**.");
            } else {
                builder.append(String.format("> The Code Security Check detected a total of **%d new findings**.", newFindingsCount));
            }

            builder.append("\n\n");

            // A positive count with a null or empty list still writes the note, but no table.
            if (ObjectUtils.isNotEmpty(scanResults.getNewFindings())) {
                // Remediation by commit is enabled whenever the current branch name differs from
                // the base branch name.
                final boolean applyRemediationUsingCommit = !(checkRunPublishModel.getBranchName().equals(checkRunPublishModel.getBaseBranchName()));
                MarkdownOptions markdownOptions = MarkdownOptions.builder().
                        commitUrl(sastCheckRunModel.getCommitUrl()).
                        resultsUrl(scanResults.getResultsUrl()).
                        branchName(checkRunPublishModel.getBranchName()).
                        suppressionEnabled(scanResults.isSuppressionEnabled()).
                        suppressionRequestEnabled(scanResults.isSuppressionRequestEnabled()).
                        applyRemediationUsingCommit(applyRemediationUsingCommit).
                        noRemediationPreview(false).
                        includeDateColumn(true).
                        build();
                // The full list is passed together with the computed row count, so the clamp above
                // decides how many rows are requested.
                SastCommonMarkdown.findingsMarkdown(builder, scanResults.getNewFindings(), displayedFindingsCount, markdownOptions, jsonSerializer);
            }
        }

        // Closes the block in both the zero and non-zero paths.
        builder.append("</details>\n\n");
    }

    /**
     * Renders the resolved section, choosing between a details table, an unavailable message and a
     * none-resolved message.
     */
    private void resolvedFindingsMarkdown(final SastCheckRunPublishModel sastCheckRunModel, StringBuilder builder) {
        List<SastFinding> resolvedFindings = sastCheckRunModel.getScanResults().getResolvedFindings();
        final int resolvedFindingsCount = sastCheckRunModel.getScanResults().getResolvedFindingsCount();

        builder.append("<details open>\n");
        builder.append("<summary>\n\n");
        builder.append("### Resolved findings");
        final String scanStatus = sastCheckRunModel.getScanResults().getStatus();
        // Details require a positive count and a status equal to Finished, ignoring case; any
        // other status goes to the unavailable message even when a count exists.
        final boolean displayResolvedFindingsDetails = resolvedFindingsCount > 0 && scanStatus.equalsIgnoreCase("Finished");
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

            // The header is written before the list is checked, so a positive count with an empty
            // list still produces an empty table, closed in the else branch.
            builder.append("<table role='table'>");
            builder.append("<thead><tr>" +
                    "<th>Severity</th>" +
                    "<th>Vulnerability Type</th>" +
                    "<th>CWE</th>" +
                    "<th>File</th>" +
                    "<th>Data Flows</th>" +
                    "<th>Detected</th></tr></thead>"
            );
            builder.append("<tbody>");

            if (ObjectUtils.isNotEmpty(resolvedFindings)) {
                // At most 50 rows are rendered, in list order, each linking through the blob-style
                // commit URL.
                resolvedFindings.stream()
                        .limit(MAX_DISPLAYED_RESOLVED_FINDINGS)
                        .forEach(sastFinding -> SastCommonMarkdown.findingDetailsMarkdown(builder, sastFinding, sastCheckRunModel.getCommitUrl(), true));
                builder.append("</tbody></table>\n\n");

                // The overflow is summarised by type, and entries with an empty type are dropped;
                // for example, 53 findings whose last three have types A, A and B append
                // "Additionally, 2 [A](url) Findings, 1 [B](url) Findings were resolved." The map
                // used for grouping does not define the order of the types.
                if (resolvedFindings.size() > MAX_DISPLAYED_RESOLVED_FINDINGS) {
                    builder.append(resolvedFindings.stream()
                            .skip(MAX_DISPLAYED_RESOLVED_FINDINGS)
                            .filter(resolvedFinding -> ObjectUtils.isNotEmpty(resolvedFinding.getType()))
                            .collect(Collectors.toMap(SastFinding::getType, __ -> 1L, Long::sum)) // Eq to groupingBy and counting
                            .entrySet()
                            .stream()
                            .map(countPerVulnerabilityType -> String.format("%d [%s](%s) Findings",
                                    countPerVulnerabilityType.getValue(),
                                    countPerVulnerabilityType.getKey().getName(),
                                    countPerVulnerabilityType.getKey().getCweUrl()))
                            .collect(Collectors.joining(", ", "Additionally, ", " were resolved."))
                    );
                }
            } else {
                builder.append("</tbody></table>\n\n");
            }
        } else if (!scanStatus.equalsIgnoreCase("Finished")) {
            builder.append("> Information about resolved findings is not available.");
            String scanMessage = sastCheckRunModel.getScanResults().getMessage();
            if (ObjectUtils.isNotEmpty(scanMessage)) {
                builder.append(String.format(" %s.", scanMessage));
            }
        } else {
            // Reached only when the scan finished with zero resolved findings.
            builder.append("> No findings were resolved");
            if (sastCheckRunModel.isBaseBranch()) {
                builder.append(" since your last commit.");
            } else {
                builder.append(" in comparison to the base branch.");
            }
        }

        builder.append("\n\n</details>\n\n");
    }

    /**
     * Always rendered, with the action-required icon, the total count, and the high-severity count
     * when that count is positive.
     */
    private void overallFindingsMarkdown(SastCheckRunPublishModel sastCheckRunModel, StringBuilder builder) {
        builder.append("<details open>\n");
        builder.append("<summary>\n\n");
        builder.append("### Overall findings\n\n");
        builder.append("</summary>\n\n");
        builder.append(String.format("<a href='#'><img src='%s' width=18 height=18></a>", FAILURE_IMAGE));
        // The bold marker opened here is closed by whichever branch below ends the sentence, so
        // both branches must keep the closing asterisks.
        builder.append("The Code Security Check detected a total of **").append(sastCheckRunModel.getScanResults().getTotalVulnerabilities()).append(" findings");
        if (sastCheckRunModel.getScanResults().getHighSeverityFindings() > 0) {
            builder.append(", ").append(sastCheckRunModel.getScanResults().getHighSeverityFindings()).append(" of them high severity");
        }


        if (!sastCheckRunModel.getScanResults().getResultsUrl().isEmpty()) {
            builder.append(String.format("**. More details about the overall state can be found in the [Acme Application](%s).", sastCheckRunModel.getScanResults().getResultsUrl()));
        } else {
            builder.append("**.");
        }
        // No newline follows here; createMarkdown adds the break before the token row.
        builder.append(
                "</details>");
    }

    /**
     * Reported whenever this body is chosen, whatever the counts are.
     */
    @Override
    public String getStatus() {
        return "failed";
    }
}
