/*
 * Builds the body that lists static-analysis findings in a GitHub check run, appending everything
 * to a StringBuilder that the caller owns. findingsMarkdown takes the first findings up to the
 * display count, splits them into those with and without a remediation, and passes each group to
 * findingsTableMarkdown. For each finding, that method writes a summary row through
 * findingDetailsMarkdown and a full-width detail row through additionalInfoMarkdown. The detail
 * row stacks collapsible sections for vulnerable code and data flows, remediation, training
 * material and suppression. Checkbox sections embed serialized JSON ids inside hidden comments,
 * between named start and end marker comments. MarkdownOptions decide the date column, the link
 * bases and which actions are offered.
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
 * All members are static and every method writes into the builder it is given, so the output order
 * is exactly the call order.
 */
public class SastCommonMarkdown {
    /**
     * Severity icons chosen by getSeverityImage; the low icon is also the fallback for any
     * unrecognised severity.
     */
    private static final String LOW_VUL_SHIELD = "<img src='https://lorlerix-resources.whitesourcesoftware.com/low_vul.png?' width=19 height=20>";
    private static final String MEDIUM_VUL_SHIELD = "<img src='https://lorlerix-resources.whitesourcesoftware.com/medium_vul.png?' width=19 height=20>";
    private static final String HIGH_VUL_SHIELD = "<img src='https://lorlerix-resources.whitesourcesoftware.com/high_vul.png?' width=19 height=20>";
    private static final String MEND_ICON = "<img src='https://saas.mend.io/sast/favicon.png' width=15 height=15>";
    private static final String CODE_WARRIOR_ICON = "<img src='https://integration-api.securecodewarrior.com/explorer/favicon-32x32.png' width=15 height=15>";
    private static final String REMEDIATION_ICON = "<img src='https://mend-resources.mend.io/images/remediation.svg' width=15 height=15>";
    private static final String SUPPRESS_ICON = "<img src='https://mend-resources.mend.io/images/eyeslash.svg' width=15 height=15>";
    /**
     * Appended after each group of action checkboxes in the remediation and suppression sections;
     * the trailing blank line makes the next block start a new paragraph.
     */
    public static final String ACTION_WAIT_DISCLAIMER = "> <strong>Note:</strong> GitHub may take a few seconds to process actions triggered via checkboxes.\n" +
            "Please wait until the change is visible before continuing.\n\n";
    /**
     * At most this many data flows are rendered per finding; any beyond it are reachable only
     * through the "View more" link.
     */
    private static final int DATAFLOW_COUNT_LIMIT = 3;
    /**
     * These counts must equal the number of header cells in the two headers below, because they
     * become the span of each detail row so that it covers the whole table width.
     */
    private static final int FINDINGS_TABLE_COLUMN_COUNT = 6;
    private static final int FINDINGS_TABLE_COLUMN_COUNT_WITH_NO_DATE = 5;
    /**
     * Cell order here must match the order in which findingDetailsMarkdown appends its cells.
     */
    static public final String FINDINGS_TABLE_HEADER = "<table role='table'><thead><tr><th>Severity</th><th>Vulnerability Type</th><th>CWE</th><th>File</th><th>Data Flows</th><th>Detected</th></tr></thead>";
    static public final String FINDINGS_TABLE_HEADER_WITH_NO_DATE = "<table role='table'><thead><tr><th>Severity</th><th>Vulnerability Type</th><th>CWE</th><th>File</th><th>Data Flows</th></tr></thead>";

    public static void findingsMarkdown(StringBuilder builder, List<SastFinding> findings, int displayedFindingsCount, MarkdownOptions options,
                                        JsonSerializer jsonSerializer) {
        // Caps the count at the list size so that the limit and the later indexed reads stay in
        // range; for example, a display count of 10 with 4 findings gives 4.
        int itemsCount = Math.min(displayedFindingsCount, findings.size());

        // groupingBy creates only the keys that actually occur, so either get below may return
        // null, which the ObjectUtils emptiness checks treat as empty; input order is kept inside
        // each group.
        Map<Boolean, List<SastFinding>> newFindingsPerType = findings
                .stream()
                .limit(itemsCount)
                .collect(Collectors.groupingBy(SastFinding::hasRemediation));

        // With no remediated findings, a single table is written with no heading, still capped by
        // itemsCount.
        if (ObjectUtils.isEmpty(newFindingsPerType.get(true))) {
            findingsTableMarkdown(builder, findings, itemsCount, options, jsonSerializer);
        } else {
            // With 5 displayed findings of which 2 have a remediation, this writes "Automatic
            // Remediation Available (2)" and its table, then "No Automatic Remediation (3)" and a
            // second table; findings past the display count appear in neither.
            List<SastFinding> remediatedFindings = newFindingsPerType.get(true);
            builder.append(String.format("#### Automatic Remediation Available (%d)", remediatedFindings.size()));
            builder.append("\n\n");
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
     * Precondition: itemsCount must not exceed findings.size(), or the indexed get throws. Each
     * finding produces two rows, a summary and a detail row.
     */
    public static void findingsTableMarkdown(StringBuilder builder, List<SastFinding> findings, int itemsCount, MarkdownOptions options,
                                             JsonSerializer jsonSerializer) {
        if (options.isIncludeDateColumn()){
            builder.append(FINDINGS_TABLE_HEADER);
        } else {
            builder.append(FINDINGS_TABLE_HEADER_WITH_NO_DATE);
        }
        builder.append("<tbody>");

        for (int i = 0; i < itemsCount; i++) {
            findingDetailsMarkdown(builder, findings.get(i), options.getCommitUrl(), options.isIncludeDateColumn());
            int findingsColumnCount = options.isIncludeDateColumn() ? FINDINGS_TABLE_COLUMN_COUNT : FINDINGS_TABLE_COLUMN_COUNT_WITH_NO_DATE;
            // Passing whether this is the final finding lets the detail row leave out the spacer
            // row after the table's last entry.
            additionalInfoMarkdown(builder, findings.get(i), options, (i + 1) == itemsCount, findingsColumnCount, jsonSerializer);
        }

        builder.append("</tbody></table>");
        builder.append("\n\n");
    }

    /**
     * Writes the summary cells in header order. Severity, the shared step and the data-flow list
     * must be non-null, while a null type only leaves the vulnerability-type and CWE cells empty.
     */
    public static void findingDetailsMarkdown(StringBuilder builder, SastFinding finding, String commitUrl, boolean includeDateColumn) {
        builder.append("<tr>");

        SastFindingSeverity severity = finding.getSeverity();
        // The threshold value selects the icon, and the API value is shown as the text beside it.
        builder.append(String.format("<td><a href='#'>%s</a> %s</td>", getSeverityImage(severity.getThresholdConfigValue()), severity.getSastApiValue()));
        builder.append(String.format("<td>%s</td>", finding.getType() != null ? finding.getType().getName() : ""));
        // The blank lines around the cell content let the Markdown CWE link inside the table cell
        // be rendered as a link.
        builder.append("<td>\n\n");
        builder.append(finding.getType() != null ? String.format("[%s](%s)", finding.getType()
                .getCweId(), finding.getType()
                .getCweUrl()) : "");
        builder.append("\n\n</td>");

        // The shown name is the last path segment, so "src/app/Main.java" becomes "Main.java"; a
        // path with no slash is shown whole.
        String[] filePathSplit = finding.getSharedStep().getFile().split("/");
        String fileName = finding.getSharedStep().getFile();
        if (filePathSplit.length > 1) {
            fileName = filePathSplit[filePathSplit.length - 1];
        }

        int line = finding.getSharedStep().getLine();
        builder.append("<td>\n\n");
        String filePath = replaceWhitespaceForUrl(finding.getSharedStep().getFile());

        builder.append(String.format("[%s:%d](%s/%s#L%d)", fileName, line, commitUrl, filePath, line));
        builder.append("\n\n</td>");
        // Counts every flow, even though vulnerableCodeMarkdown renders at most
        // DATAFLOW_COUNT_LIMIT of them.
        builder.append(String.format("<td>%d</td>", finding.getDataFlows().size()));
        // The date cell is added only when the header has the Detected column, and a blank created
        // time still gets an empty cell so that the columns stay aligned.
        if (includeDateColumn) {
            if (StringUtils.isNotBlankOrWhitespace(finding.getCreatedTime())) {
                // "hh" with "aa" gives a 12-hour clock in GMT, and the marker is then lowercased,
                // so 14:05 GMT renders as "02:05pm".
                String dateFormat = "yyyy-MM-dd hh:mmaa";
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String date = sdf.format(DateTimeUtils.parseDate(finding.getCreatedTime(), null)).replace("AM", "am").replace("PM", "pm");
                builder.append(String.format("<td>%s</td>", date));
            } else {
                builder.append("<td></td>");
            }
        }
        builder.append("</tr>");
    }

    /**
     * Order of sections: vulnerable code, then remediation only when the finding has one, then
     * training material, then at most one suppression block, all inside one cell spanning every
     * column.
     */
    public static void additionalInfoMarkdown(StringBuilder builder, SastFinding finding, MarkdownOptions options, boolean last, int findingsColumnCount, JsonSerializer jsonSerializer) {
        builder.append(String.format("<tr><td colspan='%d'>", findingsColumnCount));
        vulnerableCodeMarkdown(builder, finding, options.getCommitUrl(), options.getResultsUrl(), jsonSerializer);

        if (finding.hasRemediation()) {
            remediationMarkdown(builder, finding, options, jsonSerializer);
        }

        codeWarriorMarkdown(builder, finding);

        // Checked in priority order: an existing request or rejection is reported first; otherwise
        // direct suppression wins over request-based suppression when both options are enabled.
        if (finding.isSuppressionRequested()) {
            builder.append("\n:heavy_check_mark: **Finding suppression was requested**\n\n");
            builder.append("The person responsible for reviewing suppression requests can now do so in the Mend Platform. Once a decision is made, you will receive an update here.");
        } else if (finding.isSuppressionRejected()) {
            builder.append("\n:x: Finding suppression was rejected with comment: ");
            builder.append(finding.getSuppressionRequestComment());
        } else if (options.isSuppressionEnabled()) {
            suppressionMarkdown(builder, finding, jsonSerializer);
        } else if (options.isSuppressionRequestEnabled()) {
            suppressionRequestMarkdown(builder, finding, jsonSerializer);
        }

        builder.append("</td></tr>");

        // Spacer row between consecutive findings.
        if (!last) {
            builder.append(String.format("<tr><td colspan='%d'>&nbsp;</td></tr>\n\n", findingsColumnCount));
        }
    }

    /**
     * Opens a collapsible section holding a link to the flagged code and, for non-CWE-description
     * findings, up to DATAFLOW_COUNT_LIMIT data flows as step links.
     */
    public static void vulnerableCodeMarkdown(StringBuilder builder, SastFinding finding, String commitUrl, String resultsUrl, JsonSerializer jsonSerializer) {
        builder.append(String.format("<details><summary><a href='#'>%s</a> Vulnerable Code</summary>\n\n", MEND_ICON));

        int line = finding.getSharedStep().getLine();

        String filePath = replaceWhitespaceForUrl(finding.getSharedStep().getFile());
        // CWE-description findings get a single-line link and no data-flow section.
        if (finding.isDescriptionCwe()) {
            builder.append(String.format("%s/%s#L%d\n\n", commitUrl, filePath, line));
        } else {
            // snippet starts up to 5 lines before the finding line
            long snippetStartLine = Math.max(1, line - 5);
            builder.append(String.format("%s/%s#L%d-L%d\n\n", commitUrl, filePath, snippetStartLine, line));
        }
        if (ObjectUtils.isNotEmpty(finding.getDataFlows()) && !finding.isDescriptionCwe()) {
            builder.append("<details>\n").append(String.format("<summary>%d Data Flow/s detected</summary></br>\n\n\n", finding.getDataFlows().size()));
            // The counter advances only when there are several flows; with a single flow the loop
            // runs once anyway, so the limit check still holds.
            int counter = 1;

            for (SastDataFlow dataFlow : finding.getDataFlows()) {
                if (counter > DATAFLOW_COUNT_LIMIT) {
                    break;
                }
                // Each flow gets its own nested collapsible only when there are several; a lone
                // flow lists its steps directly.
                if (finding.getDataFlows().size() > 1) {
                    builder.append("<details>\n").append(String.format("<summary>View Data Flow %d</summary>\n\n", counter++));
                }

                if (dataFlow.getInputFlow() != null) {
                    // Long flows are trimmed to the first and last five steps around a details
                    // link; 14 steps render steps 1 to 5, the link, then steps 10 to 14. Flows of
                    // 10 or fewer steps are listed in full.
                    if (dataFlow.getInputFlow().size() > 10) {
                        dataFlow.getInputFlow()
                                .stream()
                                .limit(5)
                                .forEach(step ->
                                        builder.append(String.format("%s/%s#L%d\n\n", commitUrl, replaceWhitespaceForUrl(step.getFile()), step.getLine())));

                        builder.append(String.format("\n\n[View remaining steps](%s)\n\n", getFindingDetailsUrl(resultsUrl, finding.getId())));

                        dataFlow.getInputFlow()
                                .stream()
                                .skip(dataFlow.getInputFlow().size() - 5)
                                .forEach(step ->
                                        builder.append(String.format("%s/%s#L%d\n\n", commitUrl, replaceWhitespaceForUrl(step.getFile()), step.getLine())));
                        } else {
                        dataFlow.getInputFlow()
                                .forEach(step ->
                                        builder.append(String.format("%s/%s#L%d\n\n", commitUrl, replaceWhitespaceForUrl(step.getFile()), step.getLine())));
                    }
                }
                if (finding.getDataFlows().size() > 1) {
                    builder.append("</details>\n");
                }
            }

            // The "View more" link needs both more flows than the limit and a non-empty results
            // URL; resultsUrl must be non-null here.
            if (finding.getDataFlows().size() > DATAFLOW_COUNT_LIMIT && !resultsUrl.isEmpty()) {
                builder.append(String.format("\n\n[View more Data Flows](%s)\n\n", getFindingDetailsUrl(resultsUrl, finding.getId())));
            }
            builder.append("</details>\n");
        }
        builder.append("</details>\n\n");
    }

    /**
     * If the results URL already carries a project query, the id is appended as findingSnapshotId;
     * otherwise a new query starts with vulnId. For example, a URL ending "?project=P" with id 42
     * gains "&findingSnapshotId=42&filtered=yes", and a URL with no query gains
     * "?vulnId=42&filtered=yes".
     */
    private static String getFindingDetailsUrl(String resultsUrl, String findingId) {
        String resultsUrlQueryParams = "&findingSnapshotId=";
        if (!resultsUrl.contains("project=")) {
            resultsUrlQueryParams = "?vulnId=";
        }
        return String.format("%s%s%s&filtered=yes", resultsUrl, resultsUrlQueryParams, findingId);
    }

    /**
     * Two modes: without a preview, a single checkbox asks for the remediation to be computed;
     * with one, the preview URLs are followed by pull-request and feedback checkboxes.
     */
    public static void remediationMarkdown(StringBuilder builder, SastFinding finding, MarkdownOptions options, JsonSerializer jsonSerializer) {
        builder.append(String.format("<details><summary><a href='#'>%s</a> Remediation Suggestion</summary>\n\n", REMEDIATION_ICON));

        // Without a serializer, this mode leaves only the section summary, with no checkbox.
        if (options.isNoRemediationPreview()) {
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
        }
        else {
            // Stream.ofNullable tolerates a null preview list, but getRemediation itself must be
            // non-null.
            Stream.ofNullable(finding.getRemediation().getPreviewUrls()).flatMap(Collection::stream)
                    .forEach(url -> builder.append(String.format("%s\n\n", url)));
            // Without a serializer, only the preview URLs are shown; the checkboxes, hidden ids
            // and disclaimer are all skipped.
            if (jsonSerializer != null) {
                builder.append("<!-- SAST-REMEDIATION-OPEN-PR-START -->\n");
                builder.append(String.format("- [ ] Create pull request into %s\n", options.getBranchName()));
                // The second checkbox, which updates the branch directly, is offered only when
                // commit-based apply is enabled.
                if (options.isApplyRemediationUsingCommit()) {
                    builder.append(String.format("- [ ] Update %s\n", options.getBranchName()));
                }
                // The same remediation ids are serialized separately into the pull-request block
                // and the feedback block, so each marker-delimited block carries its own copy.
                builder.append("\n<!-- <SAST-REMEDIATION>");
                builder.append(jsonSerializer.serialize(SastRemediationInput
                        .builder()
                        .id(finding.getRemediation().getId())
                        .findingId(finding.getId())
                        .scanId(finding.getScanId())
                        .build()));
                builder.append("</SAST-REMEDIATION> -->");
                builder.append("<!-- SAST-REMEDIATION-OPEN-PR-END -->\n");
                builder.append("<!-- SAST-REMEDIATION-FEEDBACK-START -->\n");
                builder.append("**Remediation feedback:**\n\n");
                builder.append("- [ ] :thumbsup: Like\n");
                builder.append("- [ ] :thumbsdown: Dislike\n");
                builder.append("\n<!-- <SAST-REMEDIATION>");
                builder.append(jsonSerializer.serialize(SastRemediationInput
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
     * Both checkboxes and the disclaimer are written even without a serializer; the markers wrap
     * the whole collapsible, including the hidden finding data.
     */
    public static void suppressionMarkdown(StringBuilder builder, SastFinding finding, JsonSerializer jsonSerializer) {
        builder.append("<!-- SAST-SUPPRESSION-START -->\n");
        builder.append(String.format("<details><summary><a href='#'>%s</a> Suppress Finding</summary>\n\n", SUPPRESS_ICON));
        builder.append("- [ ] ... as False Alarm\n");
        builder.append("- [ ] ... as Acceptable Risk\n");
        if (jsonSerializer != null) {
            builder.append("\n<!-- <SAST-FINDING-DATA>");
            builder.append(jsonSerializer.serialize(SastFindingDataInput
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
     * Same layout as suppressionMarkdown; the two differ only in the marker names and the summary
     * label.
     */
    public static void suppressionRequestMarkdown(StringBuilder builder, SastFinding finding, JsonSerializer jsonSerializer) {
        builder.append("<!-- SAST-REQUEST-SUPPRESSION-START -->\n");
        builder.append(String.format("<details><summary><a href='#'>%s</a> Request Suppression</summary>\n\n", SUPPRESS_ICON));
        builder.append("- [ ] ... as False Alarm\n");
        builder.append("- [ ] ... as Acceptable Risk\n");
        if (jsonSerializer != null) {
            builder.append("\n<!-- <SAST-FINDING-DATA>");
            builder.append(jsonSerializer.serialize(SastFindingDataInput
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
     * Writes nothing when there is no content, and each subsection only when it has data. The
     * finding's type must be non-null whenever a training URL or any video is present, because its
     * name is used in the link text.
     */
    public static void codeWarriorMarkdown(StringBuilder builder, SastFinding finding) {
        CodeWarriorContent codeWarriorContent = finding.getCodeWarriorContent();

        if (codeWarriorContent != null) {
            builder.append(String.format("<details>\n\n<summary><a href='#'>%s</a> Secure Code Warrior Training Material</summary>\n\n", CODE_WARRIOR_ICON));

            if (StringUtils.isNotBlankOrWhitespace(codeWarriorContent.getTrainingUrl())) {
                builder.append("● Training\n\n");
                builder.append(String.format("&nbsp;&nbsp;&nbsp;▪ [Secure Code Warrior %s Training](%s)\n\n", finding.getType().getName(), codeWarriorContent.getTrainingUrl()));
            }

            if (ObjectUtils.isNotEmpty(codeWarriorContent.getVideos())) {
                builder.append("● Videos\n\n");
                int counter = 1;
                for (String videoUrl: codeWarriorContent.getVideos()) {
                    // A single video is left unnumbered, while several are numbered from 1.
                    if (codeWarriorContent.getVideos().size() == 1) {
                        builder.append(String.format("&nbsp;&nbsp;&nbsp;▪ [Secure Code Warrior %s Video](%s)\n\n", finding.getType().getName(), videoUrl));
                    } else {
                        builder.append(String.format("&nbsp;&nbsp;&nbsp;▪ [Secure Code Warrior %s Video %d](%s)\n\n", finding.getType().getName(), counter++, videoUrl));
                    }
                }
            }

            if (ObjectUtils.isNotEmpty(codeWarriorContent.getLinks())) {
                builder.append("● Further Reading\n\n");
                // Links appear in the map's key iteration order.
                for (String name: codeWarriorContent.getLinks().keySet()) {
                    builder.append(String.format("&nbsp;&nbsp;&nbsp;▪ [%s](%s)\n\n", name, codeWarriorContent.getLinks().get(name)));
                }
            }

            builder.append("</details>\n\n");
        }
    }

    /**
     * The comparison ignores case; null and any value other than medium or high fall back to the
     * low icon.
     */
    public static String getSeverityImage(String severity) {
        if ("medium".equalsIgnoreCase(severity)) {
            return MEDIUM_VUL_SHIELD;
        } else if ("high".equalsIgnoreCase(severity)) {
            return HIGH_VUL_SHIELD;
        }
        return LOW_VUL_SHIELD;
    }

    /**
     * Each run of whitespace becomes a single %20, so "a  b/c d" becomes "a%20b/c%20d"; no other
     * characters are encoded, and the path must be non-null.
     */
    private static String replaceWhitespaceForUrl(String path) {
        return path.replaceAll("\\s+", "%20");
    }
}
