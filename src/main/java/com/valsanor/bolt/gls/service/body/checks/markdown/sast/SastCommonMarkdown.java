/*
 * Renders code security findings into the HTML and markdown body of a comment. findingsMarkdown is
 * the entry point. It trims the list to the display limit, splits it by whether a remediation
 * exists, and passes each group to findingsTableMarkdown. That method writes one summary row and
 * one full-width details row per finding. The details row nests collapsible sections for
 * vulnerable code, data flows, remediation, training material and suppression. Checkbox sections
 * embed serialized ids in hidden comments between START/END markers, and every method appends to a
 * caller-owned StringBuilder, so output order follows call order.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.sast;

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

public class SastCommonMarkdown {

    /**
     * getSeverityImage maps a threshold value onto one of these three severity icons.
     */
    private static final String LOW_VUL_SHIELD = "<img src='https://static-assets.example/low_vul.png?' width=19 height=20>";
    private static final String MEDIUM_VUL_SHIELD = "<img src='https://static-assets.example/medium_vul.png?' width=19 height=20>";
    private static final String HIGH_VUL_SHIELD = "<img src='https://static-assets.example/high_vul.png?' width=19 height=20>";

    private static final String MEND_ICON = "<img src='https://platform.example/sast/favicon.png' width=15 height=15>";
    private static final String CODE_WARRIOR_ICON = "<img src='https://integration-api.securecodewarrior.com/explorer/favicon-32x32.png' width=15 height=15>";
    private static final String REMEDIATION_ICON = "<img src='https://media-files.example/images/remediation.svg' width=15 height=15>";
    private static final String SUPPRESS_ICON = "<img src='https://media-files.example/images/eyeslash.svg' width=15 height=15>";

    /**
     * Appended at the end of each suppression section, and at the end of the remediation action
     * section when a serializer is given.
     */
    public static final String ACTION_WAIT_DISCLAIMER = "> <strong>Note:</strong> GitLab may take a few seconds to process actions triggered via checkboxes.\n" +
            "Please wait until the change is visible before continuing.\n\n";
    /**
     * At most this many data flows are expanded per finding, and the rest are reached through a
     * results link.
     */
    private static final int DATAFLOW_COUNT_LIMIT = 3;
    /**
     * These are colspan values for the full-width details row. They must match the header cell
     * count: six with the Detected column and five without it.
     */
    private static final int FINDINGS_TABLE_COLUMN_COUNT = 6;
    private static final int FINDINGS_TABLE_COLUMN_COUNT_WITH_NO_DATE = 5;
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


    public static void findingsMarkdown(StringBuilder builder, List<SastFinding> findings,
                                        int displayedFindingsCount, MarkdownOptions options, JsonSerializer jsonSerializer) {
        // The count is capped at the list size, so a limit larger than the list causes no
        // out-of-range reads.
        var itemsCount = Math.min(displayedFindingsCount, findings.size());
        // groupingBy keeps encounter order inside each group. A key is absent rather than empty
        // when no finding falls into it, which is why get(true) and get(false) are checked with
        // isEmpty.
        Map<Boolean, List<SastFinding>> newFindingsPerType = findings.stream().
                limit(itemsCount)
                .collect(Collectors.groupingBy(SastFinding::hasRemediation));

        // With no remediable finding, no headings are written, only a single table of the first
        // itemsCount findings.
        if (ObjectUtils.isEmpty(newFindingsPerType.get(true))) {
            findingsTableMarkdown(builder, findings, itemsCount, options, jsonSerializer);
        } else {
            // Example: a limit of 5 over 8 findings, with two of the first five remediable, writes
            // "Automatic Remediation Available (2)" and then "No Automatic Remediation (3)".
            var remediatedFindings = newFindingsPerType.get(true);
            builder.append(String.format("#### Automatic Remediation Available (%d)", remediatedFindings.size()));
            builder.append("\n\n");
            findingsTableMarkdown(builder, remediatedFindings, remediatedFindings.size(), options, jsonSerializer);

            // The second group is missing when every shown finding is remediable.
            if (ObjectUtils.isNotEmpty(newFindingsPerType.get(false))) {
                var nonRemediatedFindings = newFindingsPerType.get(false);
                builder.append(String.format("#### No Automatic Remediation (%d)", nonRemediatedFindings.size()));
                builder.append("\n\n");
                findingsTableMarkdown(builder, nonRemediatedFindings, nonRemediatedFindings.size(), options, jsonSerializer);
            }
        }

    }


    public static void findingsTableMarkdown(StringBuilder builder, List<SastFinding> findings,
                                             int itemsCount, MarkdownOptions options, JsonSerializer jsonSerializer) {
        // The header's cell count must agree with findingsColumnCount below and with the optional
        // date cell written by findingDetailsMarkdown.
        if (options.isIncludeDateColumn()) {
            builder.append("<table role='table'>" +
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
        } else {
            builder.append("<table role='table'>" +
                    "<thead>" +
                    "<tr>" +
                    "<th>Severity</th>" +
                    "<th>Vulnerability Type</th>" +
                    "<th>CWE</th>" +
                    "<th>File</th>" +
                    "<th>Data Flows</th>" +
                    "</tr>" +
                    "</thead>");
        }

        builder.append("<tbody>");

        // Rows are read by index, so itemsCount must not exceed findings.size(). findingsMarkdown
        // passes values that meet this.
        for (int i = 0; i < itemsCount; i++) {
            findingDetailsMarkdown(builder, findings.get(i), options.getCommitUrl(), options.isIncludeDateColumn());
            int findingsColumnCount = options.isIncludeDateColumn() ? FINDINGS_TABLE_COLUMN_COUNT : FINDINGS_TABLE_COLUMN_COUNT_WITH_NO_DATE;
            // The last flag drops the spacer row after the final finding.
            additionalInfoMarkdown(builder, findings.get(i), options, i + 1 == itemsCount, findingsColumnCount, jsonSerializer);
        }

        builder.append("</tbody></table>");
        builder.append("\n\n");
    }

    public static void findingDetailsMarkdown(StringBuilder builder, SastFinding finding, String commitUrl,
                                              boolean includeDateColumn) {
        builder.append("<tr>");

        SastFindingSeverity severity = finding.getSeverity();
        // The icon is chosen from the threshold config value, while the visible label is the API
        // value.
        builder.append(String.format("<td><a href='#'>%s</a> %s</td>", getSeverityImage(severity.getThresholdConfigValue()), severity.getSastApiValue()));

        // A finding without a type gets empty Type and CWE cells, so the row still has its full
        // cell count.
        builder.append(String.format("<td>%s</td>", finding.getType() != null ? finding.getType().getName() : ""));
        builder.append("<td>");
        builder.append(finding.getType() != null ? String.format("<a href='%s'>%s</a>",
                finding.getType().getCweUrl(), finding.getType().getCweId()) : "");
        builder.append("</td>");
        var filePathSplit = finding.getSharedStep().getFile().split("/");
        var fileName = finding.getSharedStep().getFile();
        if (filePathSplit.length > 1) {
            fileName = filePathSplit[filePathSplit.length - 1];
        }
        var line = finding.getSharedStep().getLine();
        builder.append("<td>");
        // Whitespace is rewritten only in the href path; the displayed name is left unchanged.
        String filePath = StringUtils.replaceWhitespaceForUrl(finding.getSharedStep().getFile());
        builder.append(String.format("<a href='%s/%s#L%d'>%s:%d</a>", commitUrl, filePath, line, fileName, line));
        builder.append("</td>");
        builder.append(String.format("<td>%d</td>", finding.getDataFlows().size()));
        // This cell is added only when the header has the Detected column. A blank creation time
        // still yields an empty cell, so the columns stay aligned.
        if (includeDateColumn) {
            if (StringUtils.isNotBlankOrWhitespace(finding.getCreatedTime())) {
                // The hh and aa fields give a 12-hour clock in GMT. For example, 14:05 renders as
                // 02:05pm after the marker is lowercased.
                String dateFormat = "yyyy-MM-dd hh:mmaa";
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                var date = sdf.format(DateTimeUtils.parseDate(finding.getCreatedTime(), null)).replace("AM", "am").replace("PM", "pm");
                builder.append(String.format("<td>%s</td>", date));
            } else {
                builder.append("<td></td>");
            }
        }

        builder.append("</tr>");
    }

    public static void additionalInfoMarkdown(StringBuilder builder, SastFinding finding, MarkdownOptions options, boolean last,
                                              int findingsColumnCount, JsonSerializer jsonSerializer) {
        // One cell spanning every column holds the collapsible sections beneath the summary row.
        builder.append(String.format("<tr><td colspan='%d'>", findingsColumnCount));
        vulnerableCodeMarkdown(builder, finding, options.getCommitUrl(), options.getResultsUrl(), jsonSerializer);
        if (finding.hasRemediation()) {
            remediationMarkdown(builder, finding, options, jsonSerializer);
        }
        codeWarriorMarkdown(builder, finding);
        // Only the first matching state is shown, in this order: a pending request, a rejection
        // with its comment, direct suppression, then a suppression request. With none of these
        // set, no suppression content appears.
        if (finding.isSuppressionRequested()) {
            builder.append("\n:heavy_check_mark: **Finding suppression was requested**\n\n" +
                    "The person responsible for reviewing suppression requests can now do so in the Mend Platform. Once a decision is made, you will receive an update here.");
        } else if (finding.isSuppressionRejected()) {
            builder.append("\n:x: Finding suppression was rejected with comment: ");
            builder.append(finding.getSuppressionRequestComment());
        } else if (options.isSuppressionEnabled()) {
            suppressionMarkdown(builder, finding, jsonSerializer);
        } else if (options.isSuppressionRequestEnabled()) {
            suppressionRequestMarkdown(builder, finding, jsonSerializer);
        }
        builder.append("</td></tr>");
        // A spacer row separates consecutive findings and is left out after the last one.
        if (!last)
            builder.append(String.format("<tr><td colspan='%d'>&nbsp;</td></tr>\n\n", findingsColumnCount));
    }

    public static void vulnerableCodeMarkdown(StringBuilder builder, SastFinding finding, String commitUrl,
                                              String resultsUrl, JsonSerializer jsonSerializer) {
        builder.append(String.format("<details><summary><a href='#'>%s</a> Vulnerable Code</summary>\n\n", MEND_ICON));

        var sharedStep = finding.getSharedStep();
        builder.append(createCodeBlock(sharedStep.getFile(), sharedStep.getLine(), sharedStep.getStartLine(),
                sharedStep.getEndLine(), commitUrl, sharedStep.getSnippet()));

        // Data flows are skipped when there are none or when isDescriptionCwe is true.
        if (ObjectUtils.isNotEmpty(finding.getDataFlows()) && !finding.isDescriptionCwe()) {
            builder.append("<details>\n");
            builder.append(String.format("<summary>%d Data Flow/s detected</summary></br>\n\n\n", finding.getDataFlows().size()));
            // The counter only advances in the multi-flow branch. With a single flow it stays at
            // 1, and that flow is printed without its own collapsible wrapper.
            var counter = 1;
            for (var dataFlow : finding.getDataFlows()) {
                // Rendering stops after DATAFLOW_COUNT_LIMIT flows, so with five flows only flows
                // 1 to 3 appear.
                if (counter > DATAFLOW_COUNT_LIMIT) {
                    break;
                }
                if (finding.getDataFlows().size() > 1) {
                    builder.append("<details>\n");
                    builder.append(String.format("<summary>View Data Flow %d</summary>\n\n", counter++));
                }
                if (dataFlow.getInputFlow() != null) {
                    // Input flows longer than ten steps show the first five and the last five,
                    // with a link between them. Example: 14 steps show steps 1 to 5, the link,
                    // then steps 10 to 14, because skip(14 - 5) skips nine.
                    if (dataFlow.getInputFlow().size() > 10) {
                        dataFlow.getInputFlow().stream()
                                .limit(5)
                                .forEach(step ->
                                        builder.append(createCodeBlock(step.getFile(), step.getLine(), step.getLine(), step.getLine(),
                                                commitUrl, step.getOneLineSnippet())));

                        builder.append(String.format("\n\n[View remaining steps](%s)\n\n",
                                getFindingDetailsUrl(resultsUrl, finding.getId())));

                        dataFlow.getInputFlow().stream()
                                .skip(dataFlow.getInputFlow().size() - 5)
                                .forEach(step ->
                                        builder.append(createCodeBlock(step.getFile(), step.getLine(), step.getLine(), step.getLine(),
                                                commitUrl, step.getOneLineSnippet())));
                    } else {
                        // Flows of up to ten steps are shown in full. Each step passes its line as
                        // both start and end, so its header always reads "Line N".
                        dataFlow.getInputFlow().forEach(step ->
                                builder.append(createCodeBlock(step.getFile(), step.getLine(), step.getLine(), step.getLine(),
                                        commitUrl, step.getOneLineSnippet())));
                    }
                }
                if (finding.getDataFlows().size() > 1) {
                    builder.append("</details>\n");
                }
            }

            // The link to the remaining flows appears only when flows were cut off and the results
            // URL is not empty.
            if (finding.getDataFlows().size() > DATAFLOW_COUNT_LIMIT && !resultsUrl.isEmpty()) {
                builder.append(String.format("\n\n[View more Data Flows](%s)\n\n", getFindingDetailsUrl(resultsUrl, finding.getId())));
            }

            builder.append("</details>\n");
        }

        builder.append("</details>\n\n");
    }


    private static String createCodeBlock(String filePath, int line, int startLine, int endLine, String commitUrl, String snippet) {
        // Without a path or commit URL nothing can be linked, so the whole block is dropped.
        if (filePath == null || commitUrl == null) {
            return "";
        }
        String commitId = StringUtils.extractCommitId(commitUrl);
        // The commit link swaps /blob/ for /commit/ in the file URL and shows the shortened commit
        // id.
        String commitLink = String.format("[%s](%s)", StringUtils.getShortCommitId(commitId), commitUrl.replace("/blob/", "/commit/"));
        String headerSuffix = "";

        String fileLink = String.format("[%s](%s/%s#L%d)", filePath, commitUrl,
                StringUtils.replaceWhitespaceForUrl(filePath), line);
        String header = String.format("_Line %d in %s in %s_\n", line, fileLink, commitLink);

        // The plural header replaces the single-line one only when endLine is greater than
        // startLine. Equal or inverted bounds keep "Line N".
        if (endLine > startLine) {
            header = String.format("_Lines %d to %d in %s in %s_\n", startLine, endLine, fileLink, commitLink);
        }

        // The code fence's language tag is derived from the file path.
        String fileSyntax = SastLanguageSyntaxMapping.fromFilePath(filePath);
        headerSuffix += "```" + fileSyntax + "\n";
        String codeBlock = header + headerSuffix + snippet + "\n```\n";
        return codeBlock;
    }

    private static String getFindingDetailsUrl(String resultsUrl, String findingId) {
        String resultsUrlQueryParams = "&findingSnapshotId=";
        // The query separator depends on the URL's shape. Example: results?project=p1 with id f9
        // gives results?project=p1&findingSnapshotId=f9&filtered=yes, while a URL without project=
        // gets ?vulnId=f9&filtered=yes.
        if (!resultsUrl.contains("project=")) {
            resultsUrlQueryParams = "?vulnId=";
        }
        return String.format("%s%s%s&filtered=yes", resultsUrl, resultsUrlQueryParams, findingId);
    }

    public static void remediationMarkdown(StringBuilder builder, SastFinding finding, MarkdownOptions options, JsonSerializer jsonSerializer) {
        builder.append(String.format("<details><summary><a href='#'>%s</a> Remediation Suggestion</summary>\n\n", REMEDIATION_ICON));
        // In no-preview mode only a checkbox for computing the remediation is written. Otherwise
        // the diffs and the action checkboxes are written.
        if (options.isNoRemediationPreview()) {
            if (jsonSerializer != null) { // Used to signal there is a suggestion, but we cannot preview it (only offer to trigger a remediation)
                // The hidden payload carries the finding, scan and project ids between the preview
                // markers.
                builder.append("<!-- SAST-REMEDIATION-PREVIEW-START -->\n");
                builder.append("- [ ] Remediation Suggestion can be provided, check to compute remediation\n");
                builder.append("\n<!-- <SAST-FINDING-DATA>");
                builder.append(jsonSerializer.serialize(SastFindingDataInput.builder()
                        .findingId(finding.getId())
                        .scanId(finding.getScanId())
                        .projectId(finding.getProjectId())
                        .build()));
                builder.append("</SAST-FINDING-DATA> -->");
                builder.append("<!-- SAST-REMEDIATION-PREVIEW-END -->\n");
            }
        } else {
            // ofNullable with flatMap treats a null file list as empty. Each remediated file
            // becomes a diff block followed by a blank line.
            Stream.ofNullable(finding.getRemediation().getRemediatedFiles())
                    .flatMap(Collection::stream)
                    .forEach(file -> builder.append(String.format("%s\n\n",
                            createDiffCodeBlock(file.getPath(),
                                    options.getCommitUrl(),
                                    file.getRemediationContentAsDiff()))));

            if (jsonSerializer != null) {
                builder.append("<!-- SAST-REMEDIATION-OPEN-PR-START -->\n");
                builder.append(String.format("- [ ] Create merge request into %s\n", options.getBranchName()));
                // The branch-update checkbox is offered in addition to the merge request checkbox,
                // not instead of it.
                if (options.isApplyRemediationUsingCommit()) {
                    builder.append(String.format("- [ ] Update %s\n", options.getBranchName()));
                }

                builder.append("\n<!-- <SAST-REMEDIATION>");
                builder.append(jsonSerializer.serialize(SastRemediationInput.builder()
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

                // The same remediation payload is serialized again, so the feedback block, framed
                // by its own markers, carries its own copy of the ids.
                builder.append("\n<!-- <SAST-REMEDIATION>");
                builder.append(jsonSerializer.serialize(SastRemediationInput.builder()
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

    private static String createDiffCodeBlock(String filePath, String commitUrl, String snippet) {
        // Works like createCodeBlock, but links the file without a line anchor and fences the
        // snippet as a diff.
        if (filePath == null || commitUrl == null) {
            return "";
        }
        String commitId = StringUtils.extractCommitId(commitUrl);
        String commitLink = String.format("[%s](%s)", StringUtils.getShortCommitId(commitId), commitUrl.replace("/blob/", "/commit/"));

        String fileLink = String.format("[%s](%s/%s)", filePath, commitUrl,
                StringUtils.replaceWhitespaceForUrl(filePath));
        String header = String.format("_File %s in %s_\n", fileLink, commitLink);

        String headerSuffix = "```diff\n";
        String codeBlock = header + headerSuffix + snippet + "\n```\n";
        return codeBlock;
    }

    public static void suppressionMarkdown(StringBuilder builder, SastFinding finding, JsonSerializer jsonSerializer) {
        builder.append("<!-- SAST-SUPPRESSION-START -->\n");
        builder.append(String.format("<details><summary><a href='#'>%s</a> Suppress Finding</summary>\n\n", SUPPRESS_ICON));

        // The hidden finding data follows only when a serializer is given, but the disclaimer and
        // both markers are always written.
        builder.append("- [ ] ... as False Alarm\n");
        builder.append("- [ ] ... as Acceptable Risk\n");

        if (jsonSerializer != null) {
            builder.append("\n<!-- <SAST-FINDING-DATA>");
            builder.append(jsonSerializer.serialize(SastFindingDataInput.builder()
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

    public static void suppressionRequestMarkdown(StringBuilder builder, SastFinding finding, JsonSerializer jsonSerializer) {
        builder.append("<!-- SAST-REQUEST-SUPPRESSION-START -->\n");
        // Same layout as suppressionMarkdown, differing only in the marker names and the summary
        // title.
        builder.append(String.format("<details><summary><a href='#'>%s</a> Request Suppression</summary>\n\n", SUPPRESS_ICON));

        builder.append("- [ ] ... as False Alarm\n");
        builder.append("- [ ] ... as Acceptable Risk\n");

        if (jsonSerializer != null) {
            builder.append("\n<!-- <SAST-FINDING-DATA>");
            builder.append(jsonSerializer.serialize(SastFindingDataInput.builder()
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

    public static void codeWarriorMarkdown(StringBuilder builder, SastFinding finding) {
        var codeWarriorContent = finding.getCodeWarriorContent();
        // A null content object writes nothing, and each subsection appears only when its data is
        // present.
        if (codeWarriorContent != null) {
            builder.append(String.format("<details>\n\n<summary><a href='#'>%s</a> Secure Code Warrior Training Material</summary>\n\n", CODE_WARRIOR_ICON));
            if (StringUtils.isNotBlankOrWhitespace(codeWarriorContent.getTrainingUrl())) {
                builder.append("● Training\n\n");

                builder.append(String.format("&nbsp;&nbsp;&nbsp;▪ [Secure Code Warrior %s Training](%s)\n\n",
                        finding.getType().getName(), codeWarriorContent.getTrainingUrl()));
            }
            if (ObjectUtils.isNotEmpty(codeWarriorContent.getVideos())) {
                builder.append("● Videos\n\n");
                int counter = 1;
                for (var videoUrl : codeWarriorContent.getVideos()) {
                    // A single video is unnumbered. With several videos, each title gets a running
                    // number starting at 1.
                    if (codeWarriorContent.getVideos().size() == 1) {
                        builder.append(String.format("&nbsp;&nbsp;&nbsp;▪ [Secure Code Warrior %s Video](%s)\n\n",
                                finding.getType().getName(), videoUrl));
                    } else {
                        builder.append(String.format("&nbsp;&nbsp;&nbsp;▪ [Secure Code Warrior %s Video %d](%s)\n\n",
                                finding.getType().getName(), counter++, videoUrl));
                    }
                }
            }
            if (ObjectUtils.isNotEmpty(codeWarriorContent.getLinks())) {
                builder.append("● Further Reading\n\n");
                // Links are listed in the map's iteration order, with each key used as the link
                // text.
                for (String name : codeWarriorContent.getLinks().keySet()) {
                    builder.append(String.format("&nbsp;&nbsp;&nbsp;▪ [%s](%s)\n\n", name, codeWarriorContent.getLinks().get(name)));
                }

            }
            builder.append("</details>\n\n");
        }
    }

    public static String getSeverityImage(String severity) {
        // The comparison ignores case. Any other value, including null, falls back to the low
        // icon.
        if ("medium".equalsIgnoreCase(severity)) {
            return MEDIUM_VUL_SHIELD;
        } else if ("high".equalsIgnoreCase(severity)) {
            return HIGH_VUL_SHIELD;
        } else {
            return LOW_VUL_SHIELD;
        }
    }
}
