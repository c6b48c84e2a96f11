/*
 * Renders the body of a completed, failing check run as three collapsible sections: new findings,
 * resolved findings and overall findings. A scan token row from the base class follows them.
 * createMarkdown first rewrites the model's commit URL to a blob URL and picks the platform name
 * used in the new-findings links; both must happen before the section builders run. The builders
 * then append in order to one shared StringBuilder, and each closes its own details element.
 * Conclusion and status are fixed, so the run is reported as completed with failure whatever the
 * content.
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
    private final String SUCCESS_IMAGE = "https://assets.example/completed_success.png";
    private final String FAILURE_IMAGE = "https://assets.example/completed_action_required.png";

    /**
     * Caps the new-finding rows before the ignore count is subtracted.
     */
    private final int MAX_DISPLAYED_NEW_FINDINGS = 10;
    /**
     * Caps the resolved-finding table rows; resolved findings beyond this are summarized by type
     * in one sentence.
     */
    private final int MAX_DISPLAYED_RESOLVED_FINDINGS = 50;

    /**
     * Set by createMarkdown and read by newFindingsMarkdown. It is null until createMarkdown runs,
     * so the sections depend on that call order.
     */
    private String platformName;

    public SastCompleteFoundVulnerabilitiesMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getConclusion() {
        return "failure";
    }

    @Override
    public String getStatus() {
        return "completed";
    }

    @Override
    public String createMarkdown() {
        SastCheckRunPublishModel checkRunPublishModel = (SastCheckRunPublishModel) this.checkRunPublishModel;

        // Rewritten in place on the shared model, for example .../commit/abc into .../blob/abc.
        // The table links built later read the rewritten value.
        checkRunPublishModel.setCommitUrl(checkRunPublishModel.getCommitUrl().replace("/commit/", "/blob/"));
        // Chooses the link text for the results page from the scan's unified-platform flag.
        platformName = checkRunPublishModel.getScanResults().isUnifiedPlatform() ? "Mend Application" : "Mend SAST Application";

        StringBuilder markdown = new StringBuilder();

        newFindingsMarkdown(checkRunPublishModel, markdown);
        resolvedFindingsMarkdown(checkRunPublishModel, markdown);
        overallFindingsMarkdown(checkRunPublishModel, markdown);

        markdown.append("\n<br>\n");
        markdown.append(createScanTokenRow());

        return markdown.toString();
    }

    /**
     * SAST : String markdown summary of newly discovered findings
     *
     * @param model    the model to render in the check run Markdown
     * @param markdown the markdown builder to append the check run Markdown to
     */
    private void newFindingsMarkdown(SastCheckRunPublishModel model, StringBuilder markdown) {
        SastScanResults scanResults = model.getScanResults();
        int newFindingsCount = scanResults.getNewFindingsCount();

        markdown.append("<details open>\n");
        markdown.append("<summary>\n\n");
        markdown.append("### New findings");

        // The count is added to the heading only when it is positive.
        if (newFindingsCount > 0) {
            markdown.append(String.format(" (%d)", newFindingsCount));
        }

        markdown.append("</summary>\n\n");
        if (newFindingsCount == 0) {
            markdown.append(String.format("<a href='#'><img src='%s' width=20 height=20></a>", SUCCESS_IMAGE));
            markdown.append(" Congratulations! The Code Security Check detected **no new findings**");

            // The base-branch flag picks the comparison wording: against the last commit or
            // against the base branch.
            if (model.isBaseBranch()) {
                markdown.append(" since your last commit. ");
            } else {
                markdown.append(" in comparison to the base branch. ");
            }

            markdown.append("Your changes are safe and sound.\n\n");
        } else {
            int numberOfAlertsToIgnore = model.getNumberOfAlertsToIgnore();
            // Worked example: 14 new findings with 3 to ignore gives min(14, 10) - 3 = 7 rows.
            // With 12 to ignore the result is -2, which the next line clamps to 0.
            int displayedFindingsCount = Math.min(newFindingsCount, MAX_DISPLAYED_NEW_FINDINGS) - numberOfAlertsToIgnore;
            displayedFindingsCount = Math.max(0, displayedFindingsCount);
            // A positive ignore count takes precedence over the more-than-ten message, so the note
            // reports the reduced count against the full total.
            if (numberOfAlertsToIgnore > 0) {
                markdown.append(String.format("> Partial results (%d out of %d new findings) are displayed below" +
                        " due to a content size limitation in GitHub. ",
                        displayedFindingsCount, newFindingsCount
                ));

                // An empty results URL only drops the link sentence; a null one throws.
                if (!scanResults.getResultsUrl().isEmpty()) {
                    markdown.append(String.format("To view information on the remaining findings, navigate to the [%s](%s).",
                            platformName, scanResults.getResultsUrl()));
                }

            } else if (newFindingsCount > MAX_DISPLAYED_NEW_FINDINGS) {
                markdown.append(String.format("> The list below presents the %d most relevant findings that need your attention. ",
                        MAX_DISPLAYED_NEW_FINDINGS));
                if (!scanResults.getResultsUrl().isEmpty()) {
                    markdown.append(String.format("To view information on the remaining findings, navigate to the [%s](%s).",
                            platformName, scanResults.getResultsUrl()));
                }
            } else {
                // Reached when there are at most ten findings and none are ignored. It states the
                // total, using singular wording for exactly one.
                if (newFindingsCount == 1) {
                    markdown.append("> The Code Security Check detected a total of **1 new finding**.");
                } else {
                    markdown.append(String.format("> The Code Security Check detected a total of **%d new findings**.",
                            newFindingsCount));
                }
            }

            markdown.append("\n\n");

            // The heading and note are written even when the finding list is null or empty; only
            // the table is skipped.
            if (ObjectUtils.isNotEmpty(scanResults.getNewFindings())) {
                // Unlike the pull-request comment, suppression, comment actions and commit
                // remediation are all off here, and the branch name is empty.
                MarkdownOptions options = MarkdownOptions.builder()
                        .commitUrl(model.getCommitUrl())
                        .resultsUrl(scanResults.getResultsUrl())
                        .branchName("")
                        .suppressionEnabled(false)
                        .suppressionRequestEnabled(false)
                        .applyRemediationUsingCommit(false)
                        .noRemediationPreview(false)
                        .includeDateColumn(true)
                        .commentActionsEnabled(false)
                        .codeTrainingEnabled(scanResults.isCodeTrainingEnabled())
                        .build();

                // The clamped display count is passed as the row count, and no serializer is
                // supplied.
                SastCommonMarkdown.findingsMarkdown(markdown, scanResults.getNewFindings(), displayedFindingsCount, options, null);
            }
        }

        markdown.append("</details>\n\n");
    }

    /**
     * SAST : String markdown summary of resolved findings.
     *
     * @param model    the model containing information required to render the Markdown summary
     * @param markdown the markdown builder to append the details of resolved findings to
     */
    private void resolvedFindingsMarkdown(SastCheckRunPublishModel model, StringBuilder markdown) {
        List<SastFinding> resolvedFindings = model.getScanResults().getResolvedFindings();
        int resolvedFindingsCount = model.getScanResults().getResolvedFindingsCount();

        markdown.append("<details open>\n");
        markdown.append("<summary>\n\n");
        markdown.append("### Resolved findings");

        String scanStatus = model.getScanResults().getStatus();
        // The count and table appear only for a finished scan with at least one resolved finding.
        // The status comparison ignores case and throws on a null status.
        boolean displayResolvedFindingsDetails = resolvedFindingsCount > 0 && scanStatus.equalsIgnoreCase("Finished");
        if (displayResolvedFindingsDetails) {
            markdown.append(String.format(" (%d)", resolvedFindingsCount));
        }
        markdown.append("</summary>\n\n");

        // The table header depends only on the count, so a null or empty list produces a table
        // with no body rows.
        if (displayResolvedFindingsDetails) {
            if (resolvedFindingsCount == 1) {
                markdown.append("> With your last commit you resolved 1 finding.\n\n");
            } else {
                markdown.append(String.format("> With your last commit you resolved %d findings.\n\n", resolvedFindingsCount));
            }

            markdown.append("<table role='table'>" +
                    "<thead>" +
                    "<tr>" +
                    "<th>Severity</th>" +
                    "<th>Vulnerability Type</th>" +
                    "<th>CWE</th>" +
                    "<th>File</th>" +
                    "<th>Data Flows</th>" +
                    "<th>Detected</th>" +
                    "</tr>" +
                    "</thead>");

            markdown.append("<tbody>");
            if (ObjectUtils.isNotEmpty(resolvedFindings)) {
                // Only the first 50 resolved findings get a row, each linking into the rewritten
                // commit URL.
                resolvedFindings.stream()
                        .limit(MAX_DISPLAYED_RESOLVED_FINDINGS)
                        .forEach(finding -> SastCommonMarkdown.findingDetailsMarkdown(markdown, finding, model.getCommitUrl(), true));
                markdown.append("</tbody></table>\n\n");

                if (resolvedFindings.size() > MAX_DISPLAYED_RESOLVED_FINDINGS) {
                    // Findings after the first 50 are counted per type, skipping those without
                    // one. For example, three of one type and one of another become "Additionally,
                    // 3 [..](..) Findings, 1 [..](..) Findings were resolved." The parts follow
                    // the hash map's order, which is not fixed.
                    markdown.append(resolvedFindings.stream().skip(MAX_DISPLAYED_RESOLVED_FINDINGS)
                            .filter(finding -> ObjectUtils.isNotEmpty(finding.getType()))
                            .collect(Collectors.toMap(SastFinding::getType, f -> 1L, Long::sum))
                            .entrySet().stream()
                            .map(entry -> String.format("%d [%s](%s) Findings",
                                    entry.getValue(),
                                    entry.getKey().getName(),
                                    entry.getKey().getCweUrl()))
                            .collect(Collectors.joining(", ", "Additionally, ", " were resolved.")));
                }
            } else {
                markdown.append("</tbody></table>\n\n");
            }

        } else if (!scanStatus.equalsIgnoreCase("Finished")) {
            // Used for any status other than finished, whatever the resolved count. The scan
            // message, if present, is appended with a trailing period.
            markdown.append("> Information about resolved findings is not available.");

            String scanMessage = model.getScanResults().getMessage();
            if (ObjectUtils.isNotEmpty(scanMessage)) {
                markdown.append(String.format(" %s.", scanMessage));
            }

        } else {
            // A finished scan with zero resolved findings; the wording depends on the base-branch
            // flag.
            markdown.append("> No findings were resolved");
            if (model.isBaseBranch()) {
                markdown.append(" since your last commit.");
            } else {
                markdown.append(" in comparison to the base branch.");
            }
        }

        markdown.append("\n\n</details>\n\n");
    }

    /**
     * SAST : String markdown summary of overall findings of SAST
     *
     * @param model    the model containing information required to render the Markdown summary
     * @param markdown the markdown builder to append the details of overall findings to
     */
    private void overallFindingsMarkdown(SastCheckRunPublishModel model, StringBuilder markdown) {
        markdown.append("<details open>\n");
        markdown.append("<summary>\n\n");
        markdown.append("### Overall findings\n\n");
        markdown.append("</summary>\n\n");
        // The action-required image is shown unconditionally, matching the fixed failure
        // conclusion.
        markdown.append(String.format("<a href='#'><img src='%s' width=18 height=18></a>", FAILURE_IMAGE));
        // Opens a bold span that both branches below close with "**.".
        markdown.append("The Code Security Check detected a total of **").append(model.getScanResults().getTotalVulnerabilities()).append(" findings");
        // Example: 25 total with 4 high gives "**25 findings, 4 of them high severity**." followed
        // by the link sentence when there is a results URL.
        if (model.getScanResults().getHighSeverityFindings() > 0) {
            markdown.append(", ").append(model.getScanResults().getHighSeverityFindings()).append(" of them high severity");
        }

        // A null results URL throws here, as in the new-findings section.
        if (!model.getScanResults().getResultsUrl().isEmpty()) {
            markdown.append(String.format("**. More details about the overall state can be found in the [Mend Application](%s).",
                    model.getScanResults().getResultsUrl()));
        } else {
            markdown.append("**.");
        }

        markdown.append("</details>\n\n");
    }
}
