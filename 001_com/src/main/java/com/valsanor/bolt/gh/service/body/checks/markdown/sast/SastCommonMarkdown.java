/*
 * Builds the HTML-and-markdown body that lists SAST findings, appending everything into one
 * StringBuilder that the caller passes in and owns. findingsMarkdown is the entry point: it caps
 * the findings, splits them by whether a remediation exists, and hands each group to
 * findingsTableMarkdown. For each finding, findingsTableMarkdown writes a summary row
 * (findingDetailsMarkdown) and then a full-width detail row (additionalInfoMarkdown). The detail
 * row nests collapsible sections for vulnerable code, remediation, training material, suppression
 * and discussion, each chosen from MarkdownOptions flags and the finding's state. Checkbox
 * sections embed serialized JSON inside HTML comments between paired START/END markers, and all
 * methods are static, sharing only the constants.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.sast.CodeWarriorContent;
import com.valsanor.bolt.model.sast.SastDataFlow;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.sast.SastRemediationInput;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.markdown.sast.MarkdownOptions;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds no instance state; every method writes into the builder it is given, so calls can be
 * combined in any order the caller needs.
 */
public class SastCommonMarkdown {

    /**
     * Severity badges; getSeverityImage picks one of these three per row.
     */
    private static final String LOW_VUL_SHIELD = "<img src='https://lorlerix-resources.whitesourcesoftware.com/low_vul.png?' width=19 height=20>";
    private static final String MEDIUM_VUL_SHIELD = "<img src='https://lorlerix-resources.whitesourcesoftware.com/medium_vul.png?' width=19 height=20>";
    private static final String HIGH_VUL_SHIELD = "<img src='https://lorlerix-resources.whitesourcesoftware.com/high_vul.png?' width=19 height=20>";
    /**
     * Icons placed in the summary line of each collapsible section.
     */
    private static final String MEND_ICON = "<img src='https://saas.mend.io/sast/favicon.png' width=15 height=15>";
    private static final String CODE_WARRIOR_ICON = "<img src='https://integration-api.securecodewarrior.com/explorer/favicon-32x32.png' width=15 height=15>";
    private static final String REMEDIATION_ICON = "<img src='https://mend-resources.mend.io/images/remediation.svg' width=15 height=15>";
    private static final String SUPPRESS_ICON = "<img src='https://mend-resources.mend.io/images/eyeslash.svg' width=15 height=15>";
    /**
     * Appended after each checkbox block (remediation, suppression, suppression request) because
     * the checkboxes act asynchronously.
     */
    public static final String ACTION_WAIT_DISCLAIMER = "> <strong>Note:</strong> GitHub may take a few seconds to process actions triggered via checkboxes.\n" +
            "Please wait until the change is visible before continuing.\n\n";

    /**
     * At most this many data flows are expanded per finding; with 5 flows, flows 1-3 are shown
     * plus a "View more Data Flows" link when a results URL is set.
     */
    private static final int DATAFLOW_COUNT_LIMIT = 3;

    /**
     * These counts must equal the number of th cells in the matching header (6 with "Detected", 5
     * without), since they become the colspan of each detail row.
     */
    private static final int FINDINGS_TABLE_COLUMN_COUNT = 6;
    private static final int FINDINGS_TABLE_COLUMN_COUNT_WITH_NO_DATE = 5;

    /**
     * The table is left open here; findingsTableMarkdown appends tbody and the closing tags.
     */
    public static final String FINDINGS_TABLE_HEADER = "<table role='table'>" +
            "<thead>" +
            "<tr>" +
            "<th>Severity</th>" +
            "<th>Vulnerability Type</th>" +
            "<th>CWE</th>" +
            "<th>File</th>" +
            "<th>Data Flows</th>" +
            "<th>Detected</th>" +
            "</tr>" +
            "</thead>";

    public static final String FINDINGS_TABLE_HEADER_WITH_NO_DATE = "<table role='table'>" +
            "<thead>" +
            "<tr>" +
            "<th>Severity</th>" +
            "<th>Vulnerability Type</th>" +
            "<th>CWE</th>" +
            "<th>File</th>" +
            "<th>Data Flows</th>" +
            "</tr>" +
            "</thead>";

    /**
     * Caps the list at displayedFindingsCount, then groups by hasRemediation; groupingBy keeps
     * list order within each group. Example: 10 findings, display count 4, one of the first four
     * remediable, gives an "Automatic Remediation Available (1)" table followed by a "No Automatic
     * Remediation (3)" table. If none are remediable, a single table without a heading is written.
     */
    public static void findingsMarkdown(StringBuilder builder, List<SastFinding> findings, int displayedFindingsCount,
                                        MarkdownOptions options, JsonSerializer jsonSerializer) {
        // Keeps the row loop inside the list bounds; a negative display count makes Stream.limit
        // throw IllegalArgumentException.
        int itemsCount = Math.min(displayedFindingsCount, findings.size());

        Map<Boolean, List<SastFinding>> newFindingsPerType = findings.stream()
                .limit(itemsCount)
                .collect(Collectors.groupingBy(SastFinding::hasRemediation));

        // groupingBy creates only the keys that occur, so get may return null; ObjectUtils.isEmpty
        // treats null as empty. An empty findings list ends up here and yields a header-only
        // table.
        if (ObjectUtils.isEmpty(newFindingsPerType.get(true))) {
            // Passes the original list with itemsCount so the same first items are rendered as in
            // the grouping.
            findingsTableMarkdown(builder, findings, itemsCount, options, jsonSerializer);
        } else {
            List<SastFinding> remediatedFindings = newFindingsPerType.get(true);
            builder.append(String.format("#### Automatic Remediation Available (%d)", remediatedFindings.size()));
            builder.append("\n\n");

            // The grouped list is already capped, so its own size is the row count.
            findingsTableMarkdown(builder, remediatedFindings, remediatedFindings.size(), options, jsonSerializer);

            if (ObjectUtils.isNotEmpty(newFindingsPerType.get(false))) {
                List<SastFinding> nonRemediatedFindings = newFindingsPerType.get(false);
                builder.append(String.format("#### No Automatic Remediation (%d)", nonRemediatedFindings.size()));
                builder.append("\n\n");

                findingsTableMarkdown(builder, nonRemediatedFindings, nonRemediatedFindings.size(), options, jsonSerializer);
            }
        }

    }

    /**
     * Requires itemsCount <= findings.size(), otherwise get(i) throws. Each finding takes two
     * rows, plus a spacer row between findings.
     */
    public static void findingsTableMarkdown(StringBuilder builder, List<SastFinding> findings, int itemsCount,
                                             MarkdownOptions options, JsonSerializer jsonSerializer) {
        // Start the table markdown
        if (options.isIncludeDateColumn()) {
            builder.append(FINDINGS_TABLE_HEADER);
        } else {
            builder.append(FINDINGS_TABLE_HEADER_WITH_NO_DATE);
        }

        builder.append("<tbody>");

        for (int i = 0; i < itemsCount; i++) {
            findingDetailsMarkdown(builder, findings.get(i), options.getCommitUrl(), options.isIncludeDateColumn());

            // The detail row spans exactly as many columns as the header chosen above, so both
            // decisions read the same option.
            int findingsColumnCount = options.isIncludeDateColumn() ? FINDINGS_TABLE_COLUMN_COUNT : FINDINGS_TABLE_COLUMN_COUNT_WITH_NO_DATE;
            // Marks the final finding so no spacer row is added after it.
            additionalInfoMarkdown(builder, findings.get(i), options, i + 1 == itemsCount, findingsColumnCount, jsonSerializer);
        }

        builder.append("</tbody></table>"); // Table Close
        builder.append("\n\n");
    }

    /**
     * Writes the summary row with cells in the header's order; the date cell is added only when
     * the header has the "Detected" column.
     */
    public static void findingDetailsMarkdown(StringBuilder builder, SastFinding finding, String commitUrl, boolean includeDateColumn) {
        builder.append("<tr>"); // row 1 open

        SastFindingSeverity severity = finding.getSeverity();
        // The badge is chosen from the threshold config value, while the visible label is the API
        // value of the severity.
        builder.append(String.format("<td><a href='#'>%s</a> %s</td>", getSeverityImage(severity.getThresholdConfigValue()), severity.getSastApiValue()));
        // A finding without a type gets empty name and CWE cells, so the column count stays fixed.
        builder.append(String.format("<td>%s</td>", finding.getType() != null ? finding.getType().getName() : ""));

        // The blank lines around the cell content let the markdown link inside the HTML cell be
        // parsed as markdown.
        builder.append("<td>\n\n"); // Data CWE open
        builder.append(finding.getType() != null ? String.format("[%s](%s)", finding.getType().getCweId(), finding.getType().getCweUrl()) : "");
        builder.append("\n\n</td>"); // Data CWE close

        // The display name is the last path segment, e.g. "src/app/Main.java" shows "Main.java"; a
        // path with no slash is shown whole.
        String[] filePathSplit = finding.getSharedStep().getFile().split("/");
        String fileName = finding.getSharedStep().getFile();
        if (filePathSplit.length > 1) {
            fileName = filePathSplit[filePathSplit.length - 1];
        }
        int line = finding.getSharedStep().getLine();

        builder.append("<td>\n\n"); // Data File open
        // Only the link target is encoded; the visible file name keeps its spaces.
        String filePath = replaceWhitespaceForUrl(finding.getSharedStep().getFile());
        builder.append(String.format("[%s:%d](%s/%s#L%d)", fileName, line, commitUrl, filePath, line));
        builder.append("\n\n</td>"); // Data File close

        // Shows the total number of flows, even though the detail row expands at most
        // DATAFLOW_COUNT_LIMIT of them.
        builder.append(String.format("<td>%d</td>", finding.getDataFlows().size()));

        if (includeDateColumn) {
            // A missing or blank creation time still emits an empty cell to keep the columns
            // aligned.
            if (StringUtils.isNotBlankOrWhitespace(finding.getCreatedTime())) {
                // "hh" is the 12-hour clock and "aa" the AM/PM marker, lowercased below; a 13:05
                // time renders as "01:05pm".
                String dateFormat = "yyyy-MM-dd hh:mmaa";
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                // Formatting in GMT makes the output independent of the server's default time
                // zone.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                String date = sdf.format(DateTimeUtils.parseDate(finding.getCreatedTime(), null))
                        .replace("AM", "am")
                        .replace("PM", "pm");
                builder.append(String.format("<td>%s</td>", date));
            } else {
                builder.append("<td></td>");
            }
        }

        builder.append("</tr>"); // row 1 close
    }

    /**
     * Writes the second row for a finding as one cell spanning all columns; sections appear in a
     * fixed order: code, remediation, training, suppression, discussion.
     */
    public static void additionalInfoMarkdown(StringBuilder builder, SastFinding finding, MarkdownOptions options, boolean last,
                                              int findingsColumnCount,
                                              JsonSerializer jsonSerializer) {
        builder.append(String.format("<tr><td colspan='%d'>", findingsColumnCount)); // row 2 open

        // The vulnerable-code section is written for every finding, regardless of options.
        vulnerableCodeMarkdown(builder, finding, options.getCommitUrl(), options.getResultsUrl(), jsonSerializer);

        if (finding.hasRemediation()) {
            remediationMarkdown(builder, finding, options, jsonSerializer);

        }

        if (options.isCodeTrainingEnabled()) {
            codeWarriorMarkdown(builder, finding);
        }

        // Suppression state takes precedence over offering actions: a pending request shows its
        // status, a rejection shows the reviewer comment, and only otherwise are suppression
        // controls offered.
        if (finding.isSuppressionRequested()) {
            builder.append("\n:heavy_check_mark: **Finding suppression was requested**\n\n");
            builder.append("The person responsible for reviewing suppression requests can now do so in the Mend Platform. Once a decision is made, you will receive an update here.");
            // The extra commenting hint needs both comment info and comment actions to be enabled.
            if (options.isCommentInfoEnabled() && options.isCommentActionsEnabled()) {
                builder.append("\n\nAdd context or questions for the security reviewer by commenting on this issue:\n\n");
                builder.append("```bash\n");
                builder.append("/mend comment Your Message\n");
                builder.append("```\n\n");
                builder.append("Your message will appear in the Mend Platform for the security team to review.\n\n");
            }
        } else if (finding.isSuppressionRejected()) {
            builder.append("\n:x: Finding suppression was rejected with comment: ");
            builder.append(finding.getSuppressionRequestComment());
        } else if (options.isSuppressionEnabled() || options.isSuppressionRequestEnabled()) {
            // With comment actions the user is shown slash-commands; without them checkboxes are
            // used, and direct suppression wins over a request when both are enabled.
            if (options.isCommentActionsEnabled()) {
                // Omitting the UUID produces commands without the finding's snapshot id.
                if (options.isOmitFindingUuidInComments()) {
                    suppressionCommentMarkdown(builder, options);
                } else {
                    suppressionCommentMarkdown(builder, options, finding);
                }
            } else {
                if (options.isSuppressionEnabled()) {
                    suppressionMarkdown(builder, finding, jsonSerializer);
                } else {
                    suppressionRequestMarkdown(builder, finding, jsonSerializer);
                }
            }
        }

        if (options.isDiscussionEnabled()) {
            discussionMarkdown(builder, options);
        }

        builder.append("</td></tr>"); // row 2 close

        // The spacer row uses the same colspan so the table keeps its shape.
        if (!last) {
            // Add spacing line after each finding besides the last one
            builder.append(String.format("<tr><td colspan='%d'>&nbsp;</td></tr>", findingsColumnCount)).append("\n\n");
        }
    }

    /**
     * Links to the flagged code and expands up to DATAFLOW_COUNT_LIMIT data flows, each listed as
     * one code link per step.
     */
    public static void vulnerableCodeMarkdown(StringBuilder builder, SastFinding finding, String commitUrl, String resultsUrl,
                                              JsonSerializer jsonSerializer) {
        builder.append(String.format("<details><summary><a href='#'>%s</a> Vulnerable Code</summary>\n\n", MEND_ICON));

        int line = finding.getSharedStep().getLine();
        String filePath = replaceWhitespaceForUrl(finding.getSharedStep().getFile());

        // CWE-description findings link to the single line and never show data flows (see the
        // check further down).
        if (finding.isDescriptionCwe()) {
            builder.append(String.format("%s/%s#L%d\n\n", commitUrl, filePath, line));
        } else {
            long snippetStartLine = Math.max(1, line - 5);
            builder.append(String.format("%s/%s#L%d-L%d\n\n", commitUrl, filePath, snippetStartLine, line));
        }

        if (ObjectUtils.isNotEmpty(finding.getDataFlows()) && !finding.isDescriptionCwe()) {
            builder.append("<details>\n").append(String.format("<summary>%d Data Flow/s detected</summary></br>\n\n\n", finding.getDataFlows().size()));
            int counter = 1;
            for (SastDataFlow dataFlow : finding.getDataFlows()) {
                // The counter advances only inside the multi-flow branch; with a single flow the
                // loop ends after one pass anyway.
                if (counter > DATAFLOW_COUNT_LIMIT) {
                    break;
                }

                // A lone flow is printed directly; several flows each get their own numbered
                // collapsible block.
                if (finding.getDataFlows().size() > 1) {
                    builder.append("<details>\n").append(String.format("<summary>View Data Flow %d</summary>\n\n", counter++));
                }

                // A flow with no input steps still gets its wrapper when there are several flows,
                // just with no links.
                if (dataFlow.getInputFlow() != null) {
                    // Long flows show only the first and last five steps
                    if (dataFlow.getInputFlow().size() > 10) {
                        dataFlow.getInputFlow().stream().limit(5).forEach(step ->
                                builder.append(String.format("%s/%s#L%d\n\n", commitUrl, replaceWhitespaceForUrl(step.getFile()), step.getLine())));
                        builder.append(String.format("\n\n[View remaining steps](%s)\n\n", getFindingDetailsUrl(resultsUrl, finding.getId())));
                        dataFlow.getInputFlow().stream().skip(dataFlow.getInputFlow().size() - 5).forEach(step ->
                                builder.append(String.format("%s/%s#L%d\n\n", commitUrl, replaceWhitespaceForUrl(step.getFile()), step.getLine())));
                    } else {
                        dataFlow.getInputFlow().forEach(step -> builder.append(String.format("%s/%s#L%d\n\n", commitUrl, replaceWhitespaceForUrl(step.getFile()), step.getLine())));
                    }
                }

                if (finding.getDataFlows().size() > 1) {
                    builder.append("</details>\n"); // nested details closing
                }
            }

            // The "View more" link needs both more flows than the limit and a non-empty results
            // URL.
            if (finding.getDataFlows().size() > DATAFLOW_COUNT_LIMIT && !resultsUrl.isEmpty()) {
                builder.append(String.format("\n\n[View more Data Flows](%s)\n\n", getFindingDetailsUrl(resultsUrl, finding.getId())));
            }
            builder.append("</details>\n"); // details closing
        }

        // Closes the outer "Vulnerable Code" section opened at the top.
        builder.append("</details>\n\n");

    }

    // Adds the finding id as an extra parameter when resultsUrl already targets a project, otherwise as a new query
    private static String getFindingDetailsUrl(String resultsUrl, String findingId) {
        // Example: "R?project=P" with id X gives "R?project=P&findingSnapshotId=X&filtered=yes";
        // "R" alone gives "R?vulnId=X&filtered=yes".
        String resultsUrlQueryParams = "&findingSnapshotId=";
        if (!resultsUrl.contains("project=")) {
            resultsUrlQueryParams = "?vulnId=";
        }

        return String.format("%s%s%s&filtered=yes", resultsUrl, resultsUrlQueryParams, findingId);
    }

    /**
     * Picks one of three mutually exclusive bodies: a pointer to the Issues tab, a "compute
     * remediation" checkbox, or the preview with action and feedback checkboxes.
     */
    public static void remediationMarkdown(StringBuilder builder, SastFinding finding, MarkdownOptions options, JsonSerializer jsonSerializer) {
        builder.append(String.format("<details><summary><a href='#'>%s</a> Remediation Suggestion</summary>\n\n", REMEDIATION_ICON));

        if (options.isOmitActionsInPullRequestComments()) {
            builder.append("To remediate this finding, navigate to the corresponding issue in the **Issues** tab.\n\n");
        } else if (options.isNoRemediationPreview()) {
            if (jsonSerializer != null) {
                builder.append("<!-- SAST-REMEDIATION-PREVIEW-START -->\n");
                builder.append("- [ ] Remediation Suggestion can be provided, check to compute remediation\n");
                builder.append("\n<!-- <SAST-FINDING-DATA>");
                builder.append(jsonSerializer.serialize(SastFindingDataInput
                        .builder()
                        .findingId(finding.getId())
                        .scanId(finding.getScanId())
                        .projectId(finding.getProjectId())
                        .build()));
                builder.append("</SAST-FINDING-DATA> -->");
                builder.append("<!-- SAST-REMEDIATION-PREVIEW-END -->\n");
            }
        } else if (finding.getRemediation() != null) {
            // Remediation Preview
            Stream.ofNullable(finding.getRemediation().getPreviewUrls())
                    .flatMap(Collection::stream)
                    .forEach(url -> builder.append(String.format("%s\n\n", url)));

            // Without a serializer only the preview links are shown, with no checkboxes or
            // disclaimer.
            if (jsonSerializer != null) {
                builder.append("<!-- SAST-REMEDIATION-OPEN-PR-START -->\n");
                builder.append(String.format("- [ ] Create pull request into %s\n", options.getBranchName()));
                // The second checkbox, updating the branch directly, appears only when
                // commit-based remediation is allowed.
                if (options.isApplyRemediationUsingCommit()) {
                    builder.append(String.format("- [ ] Update %s\n", options.getBranchName()));
                }
                // The same remediation, finding and scan ids are serialized into both the open-PR
                // block and the feedback block, so each marker pair carries its own copy of the
                // data.
                builder.append("\n<!-- <SAST-REMEDIATION>");
                builder.append(
                        jsonSerializer.serialize(SastRemediationInput
                                .builder()
                                .id(finding.getRemediation().getId())
                                .findingId(finding.getId())
                                .scanId(finding.getScanId())
                                .build()));
                builder.append("</SAST-REMEDIATION> -->");
                builder.append("<!-- SAST-REMEDIATION-OPEN-PR-END -->\n");

                // Remediation Feedback
                builder.append("<!-- SAST-REMEDIATION-FEEDBACK-START -->\n");
                builder.append("**Remediation feedback:**\n\n");
                builder.append("- [ ] :thumbsup: Like\n");
                builder.append("- [ ] :thumbsdown: Dislike\n");
                builder.append("\n<!-- <SAST-REMEDIATION>");
                builder.append(
                        jsonSerializer.serialize(SastRemediationInput
                                .builder()
                                .id(finding.getRemediation().getId())
                                .findingId(finding.getId())
                                .scanId(finding.getScanId())
                                .build()));
                builder.append("</SAST-REMEDIATION> -->");
                builder.append("<!-- SAST-REMEDIATION-FEEDBACK-END -->\n");

                builder.append(ACTION_WAIT_DISCLAIMER);
            }
        }

        builder.append("</details>\n\n");
    }

    /**
     * Writes the command hints without a snapshot id.
     */
    public static void suppressionCommentMarkdown(StringBuilder builder, MarkdownOptions options) {
        suppressionCommentMarkdown(builder, options, null);
    }

    /**
     * With a finding, each command includes its snapshot id (not its finding id); with null, the
     * generic command is written.
     */
    public static void suppressionCommentMarkdown(StringBuilder builder, MarkdownOptions options, SastFinding finding) {
        builder.append(String.format("<details><summary><a href='#'>%s</a> Suppress Finding</summary>\n\n", SUPPRESS_ICON));

        if (options.isOmitActionsInPullRequestComments()) {
            builder.append("To suppress this finding, navigate to the corresponding issue in the **Issues** tab.\n\n");
        } else {
            builder.append("To suppress this finding as a **false positive**, comment:\n");
            builder.append("```bash\n");
            if (finding != null) {
                builder.append(String.format("/mend code suppress false-positive %s Optional Comment\n", finding.getSnapshotId()));
            } else {
                builder.append("/mend code suppress false-positive Optional Comment\n");
            }
            builder.append("```\n\n");

            builder.append("To suppress this finding as an **acceptable risk**, comment:\n");
            builder.append("```bash\n");
            if (finding != null) {
                builder.append(String.format("/mend code suppress acceptable-risk %s Optional Comment\n", finding.getSnapshotId()));
            } else {
                builder.append("/mend code suppress acceptable-risk Optional Comment\n");
            }
            builder.append("```\n\n");
        }

        builder.append("</details>\n\n");
    }

    /**
     * The START/END markers wrap the whole collapsible block, including the checkboxes and the
     * embedded finding data.
     */
    public static void suppressionMarkdown(StringBuilder builder, SastFinding finding, JsonSerializer jsonSerializer) {
        builder.append("<!-- SAST-SUPPRESSION-START -->\n");

        builder.append(String.format("<details><summary><a href='#'>%s</a> Suppress Finding</summary>\n\n", SUPPRESS_ICON));

        builder.append("- [ ] ... as False Alarm\n");
        builder.append("- [ ] ... as Acceptable Risk\n");

        // Without a serializer the checkboxes are written but carry no finding data.
        if (jsonSerializer != null) {
            builder.append("\n<!-- <SAST-FINDING-DATA>");
            builder.append(
                    jsonSerializer.serialize(SastFindingDataInput
                            .builder()
                            .findingId(finding.getId())
                            .scanId(finding.getScanId())
                            .projectId(finding.getProjectId())
                            .build()));
            builder.append("</SAST-FINDING-DATA> -->\n");
        }

        builder.append(ACTION_WAIT_DISCLAIMER);

        builder.append("</details>\n\n");

        builder.append("<!-- SAST-SUPPRESSION-END -->\n");
    }

    /**
     * Same layout as suppressionMarkdown; only the section title and the marker names differ.
     */
    public static void suppressionRequestMarkdown(StringBuilder builder, SastFinding finding, JsonSerializer jsonSerializer) {
        builder.append("<!-- SAST-REQUEST-SUPPRESSION-START -->\n");

        builder.append(String.format("<details><summary><a href='#'>%s</a> Request Suppression</summary>\n\n", SUPPRESS_ICON));

        builder.append("- [ ] ... as False Alarm\n");
        builder.append("- [ ] ... as Acceptable Risk\n");

        if (jsonSerializer != null) {
            builder.append("\n<!-- <SAST-FINDING-DATA>");
            builder.append(
                    jsonSerializer.serialize(SastFindingDataInput
                            .builder()
                            .findingId(finding.getId())
                            .scanId(finding.getScanId())
                            .projectId(finding.getProjectId())
                            .build()));
            builder.append("</SAST-FINDING-DATA> -->\n");
        }

        builder.append(ACTION_WAIT_DISCLAIMER);

        builder.append("</details>\n\n");

        builder.append("<!-- SAST-REQUEST-SUPPRESSION-END -->\n");
    }

    /**
     * Writes nothing when the finding has no training content; otherwise each sub-list (training,
     * videos, further reading) appears only when it has data.
     */
    public static void codeWarriorMarkdown(StringBuilder builder, SastFinding finding) {
        CodeWarriorContent codeWarriorContent = finding.getCodeWarriorContent();

        if (codeWarriorContent != null) {
            builder.append(String.format("<details>\n\n<summary><a href='#'>%s</a> Secure Code Warrior Training Material</summary>\n\n", CODE_WARRIOR_ICON));

            if (StringUtils.isNotBlankOrWhitespace(codeWarriorContent.getTrainingUrl())) {
                builder.append("\u25cf Training\n\n");

                builder.append(String.format("&nbsp;&nbsp;&nbsp;\u25aa [Secure Code Warrior %s Training](%s)\n\n",
                        finding.getType().getName(),
                        codeWarriorContent.getTrainingUrl()));
            }

            if (ObjectUtils.isNotEmpty(codeWarriorContent.getVideos())) {
                builder.append("\u25cf Videos\n\n");
                int counter = 1;
                for (String videoUrl : codeWarriorContent.getVideos()) {
                    // A single video is unnumbered; several are numbered from 1, e.g. three videos
                    // give "Video 1", "Video 2" and "Video 3".
                    if (codeWarriorContent.getVideos().size() == 1) {
                        builder.append(String.format("&nbsp;&nbsp;&nbsp;\u25aa [Secure Code Warrior %s Video](%s)\n\n",
                                finding.getType().getName(),
                                videoUrl));
                    } else {
                        builder.append(String.format("&nbsp;&nbsp;&nbsp;\u25aa [Secure Code Warrior %s Video %d](%s)\n\n",
                                finding.getType().getName(),
                                counter++,
                                videoUrl));
                    }
                }
            }

            if (ObjectUtils.isNotEmpty(codeWarriorContent.getLinks())) {
                builder.append("\u25cf Further Reading\n\n");
                // Keys are display names and values are URLs; the order follows the map's own
                // iteration order.
                for (String name : codeWarriorContent.getLinks().keySet()) {
                    builder.append(String.format("&nbsp;&nbsp;&nbsp;\u25aa [%s](%s)\n\n",
                            name,
                            codeWarriorContent.getLinks().get(name)));
                }
            }

            builder.append("</details>\n\n");
        }
    }

    /**
     * Shows the comment command, or only a pointer to the Issues tab when actions are omitted from
     * pull request comments.
     */
    public static void discussionMarkdown(StringBuilder builder, MarkdownOptions options) {
        builder.append("<details>\n\n<summary>:speech_balloon: Discuss Finding</summary>\n\n");

        if (options.isOmitActionsInPullRequestComments()) {
            builder.append("To discuss this finding with the security team, navigate to the corresponding issue in the **Issues** tab.\n\n");
        } else {
            builder.append("Add context or questions for the security reviewer by commenting on this issue:\n\n");
            builder.append("```bash\n");
            builder.append("/mend comment Your Message\n");
            builder.append("```\n\n");

            builder.append("Your message will appear in the Mend Platform for the security team to review.\n\n");
        }

        builder.append("</details>\n\n");
    }

    /**
     * Matches case-insensitively; any other value, including null, falls back to the low badge.
     */
    public static String getSeverityImage(String severity) {
        if ("medium".equalsIgnoreCase(severity)) {
            return MEDIUM_VUL_SHIELD;
        } else if ("high".equalsIgnoreCase(severity)) {
            return HIGH_VUL_SHIELD;
        } else {
            return LOW_VUL_SHIELD;
        }
    }

    /**
     * Each run of whitespace becomes a single "%20" ("a  b" gives "a%20b"); no other characters
     * are encoded.
     */
    private static String replaceWhitespaceForUrl(String path) {
        return path.replaceAll("\\s+", "%20");
    }
}
