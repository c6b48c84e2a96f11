/*
 * Builds the HTML-in-Markdown body that lists static-analysis findings, appending everything to a
 * StringBuilder owned by the caller. findingsMarkdown splits the displayed findings by whether a
 * remediation exists and renders one or two tables through findingsTableMarkdown. That method
 * writes a summary row per finding from findingDetailsMarkdown and a full-width details row from
 * additionalInfoMarkdown. The details row nests collapsible sections for the vulnerable code, data
 * flows, remediation, training material, suppression and discussion, each switched by
 * MarkdownOptions flags and by the finding's state. Checkbox sections embed serialized JSON inside
 * hidden HTML comments between named START/END markers, and appear only when a JsonSerializer is
 * supplied. The class keeps no mutable state, so each method must close every tag it opens before
 * it returns.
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

import static org.apache.commons.lang3.ObjectUtils.isEmpty;
import static org.apache.commons.lang3.ObjectUtils.isNotEmpty;

/**
 * Stateless holder of static renderers; every method only appends to the given builder, so output
 * order follows call order.
 */
public class SastCommonMarkdown {

	/**
	 * Severity shields chosen by getSeverityImage; the low shield is also the fallback for any
	 * unrecognised severity.
	 */
	private static final String LOW_VUL_SHIELD = "<img src='https://lorlerix-resources.whitesourcesoftware.com/low_vul.png?' width=19 height=20>";
	private static final String MEDIUM_VUL_SHIELD = "<img src='https://lorlerix-resources.whitesourcesoftware.com/medium_vul.png?' width=19 height=20>";
	private static final String HIGH_VUL_SHIELD = "<img src='https://lorlerix-resources.whitesourcesoftware.com/high_vul.png?' width=19 height=20>";

    /**
     * Small icons placed inside the summary line of each collapsible section.
     */
    private static final String MEND_ICON = "<img src='https://saas.mend.io/sast/favicon.png' width=15 height=15>";
    private static final String CODE_WARRIOR_ICON = "<img src='https://integration-api.securecodewarrior.com/explorer/favicon-32x32.png' width=15 height=15>";
    private static final String REMEDIATION_ICON = "<img src='https://mend-resources.mend.io/images/remediation.svg' width=15 height=15>";
    private static final String SUPPRESS_ICON = "<img src='https://mend-resources.mend.io/images/eyeslash.svg' width=15 height=15>";
    
    /**
     * Public so other renderers can reuse it; it is appended after checkbox groups, because
     * ticking a box does not update the rendered body straight away.
     */
    public static final String ACTION_WAIT_DISCLAIMER = "> <strong>Note:</strong> GitHub may take a few seconds to process actions triggered via checkboxes.\n" +
            "Please wait until the change is visible before continuing.\n\n";
    
	/**
	 * Maximum number of data flows expanded per finding; extra flows are reachable only through
	 * the results link.
	 */
	private static final int DATAFLOW_COUNT_LIMIT = 3;
	/**
	 * Used as the colspan of the details and spacer rows, so it must match the number of header
	 * cells in FINDINGS_TABLE_HEADER.
	 */
	public static final int FINDINGS_TABLE_COLUMN_COUNT   = 6;
	private static final int FINDINGS_TABLE_COLUMN_COUNT_WITH_NO_DATE  = 5;    // column count when not including the 'Detected' column

	/**
	 * Header cell order must match the cell order written by findingDetailsMarkdown, including the
	 * trailing Detected cell.
	 */
	public static final String FINDINGS_TABLE_HEADER = "<table role='table'><thead><tr><th>Severity</th><th>Vulnerability Type</th><th>CWE</th><th>File</th>" +
			"<th>Data Flows</th><th>Detected</th></tr></thead>";

	/**
	 * Same as the full header minus Detected; paired with the column count of 5.
	 */
	public static final String FINDINGS_TABLE_HEADER_WITH_NO_DATE = "<table role='table'><thead><tr><th>Severity</th><th>Vulnerability Type</th><th>CWE</th><th>File</th>" +
			"<th>Data Flows</th></tr></thead>";

	public static void findingsMarkdown(StringBuilder body, List<SastFinding> allFindings, int displayedFindingsCount, MarkdownOptions options, JsonSerializer jsonSerializer) {
		// Clamps the requested count to the list size, so asking for 10 of 4 findings renders 4
		// and the later get(i) calls stay in range.
		int itemsCount = Math.min(displayedFindingsCount, allFindings.size());
		// Only the first itemsCount findings are grouped; groupingBy keeps their original order
		// within each group, and a group with no members has no key at all.
		Map<Boolean, List<SastFinding>> newFindingsPerType = allFindings.stream().limit(itemsCount).collect(Collectors.groupingBy(SastFinding::hasRemediation));
		// A missing true key gives null, which isEmpty treats as empty, so a list with no
		// remediated findings produces a single table with no heading.
		if (isEmpty(newFindingsPerType.get(true))) {
			// create a common findings table when there are no remediation suggestions
			findingsTableMarkdown(body, allFindings, itemsCount, options, jsonSerializer);
		} else {
			// create a separate table in case of remediation suggestions
			List<SastFinding> remediatedFindings = newFindingsPerType.get(true);
			// The count covers only displayed findings; with 8 findings of which 3 remediated but
			// only 5 shown, it reports the remediated ones among those 5.
			body.append(String.format("#### Automatic Remediation Available (%d)", remediatedFindings.size())).append("\n\n");

			// The grouped lists are already truncated, so their full size is passed as the row
			// count.
			findingsTableMarkdown(body, remediatedFindings, remediatedFindings.size(), options, jsonSerializer);
			// The second heading and table appear only if some displayed finding lacks
			// remediation.
			if (isNotEmpty(newFindingsPerType.get(false))) {
				List<SastFinding> nonRemediatedFindings = newFindingsPerType.get(false);
				body.append(String.format("#### No Automatic Remediation (%d)", nonRemediatedFindings.size())).append("\n\n");
				findingsTableMarkdown(body, nonRemediatedFindings, nonRemediatedFindings.size(), options, jsonSerializer);
			}
		}
	}


	/**
	 * Precondition: itemsCount must not exceed allFindings.size(), since rows are fetched by
	 * index.
	 */
	public static void findingsTableMarkdown(StringBuilder body, List<SastFinding> allFindings, int itemsCount, MarkdownOptions options, JsonSerializer jsonSerializer) {
		// The date option decides both the header and the column count below, keeping header and
		// colspan in step.
		if (options.isIncludeDateColumn()) {
			body.append(FINDINGS_TABLE_HEADER);
		} else {
			body.append(FINDINGS_TABLE_HEADER_WITH_NO_DATE);
		}
		body.append("<tbody>");
		for (int i = 0; i < itemsCount; i++) {
			findingDetailsMarkdown(body, allFindings.get(i), options.getCommitUrl(), options.isIncludeDateColumn());
			// Six columns with the date, five without; this becomes the colspan of the details
			// row.
			int findingsColumnCount = (options.isIncludeDateColumn()? FINDINGS_TABLE_COLUMN_COUNT : FINDINGS_TABLE_COLUMN_COUNT_WITH_NO_DATE);
			// The last flag is true only for the final row, which suppresses the spacer row after
			// it.
			additionalInfoMarkdown(body, allFindings.get(i), options, (i + 1) == itemsCount, findingsColumnCount, jsonSerializer);
		}
		body.append("</tbody></table>");
		body.append("\n\n");
	}


	/**
	 * Writes one summary row whose cells follow the header order: severity, type, CWE, file,
	 * data-flow count and optionally the detection time.
	 */
	public static void findingDetailsMarkdown(StringBuilder body, SastFinding finding, String commitUrl, boolean includeDateColumn) {
		// Icon, Severity, Type
		body.append("<tr>");
		SastFindingSeverity severity = finding.getSeverity();
        // The shield is picked from the threshold config value, while the text shown beside it is
        // the API value.
        body.append(String.format("<td><a href='#'>%s</a> %s</td>", getSeverityImage(severity.getThresholdConfigValue()), severity.getSastApiValue()));

        // A finding without a type gets empty type and CWE cells instead of failing.
        body.append(String.format("<td>%s</td>", finding.getType() != null? finding.getType().getName(): ""));
		// The blank lines around the CWE link let the Markdown link render inside the HTML cell.
		body.append("<td>").append("\n\n");
		body.append((finding.getType() != null) ? String.format("[%s](%s)", finding.getType().getCweId(), finding.getType().getCweUrl()) : "");
		body.append("\n\n").append("</td>");


		// Shows only the last path segment as the link text; "src/app/Main.java" displays as
		// "Main.java", while a path with no slash is kept whole.
		String[] filePathSplit = finding.getSharedStep().getFile().split("/");
		String fileName = finding.getSharedStep().getFile();
		if(filePathSplit.length > 1) {
			fileName = filePathSplit[filePathSplit.length - 1];
		}
		int line = finding.getSharedStep().getLine();

		body.append("<td>\n\n");
		// The full path, with whitespace encoded, is used in the link target; the short name is
		// used only as text.
		String filePath = replaceWhitespaceForUrl(finding.getSharedStep().getFile());
		body.append(String.format("[%s:%d](%s/%s#L%d)", fileName, line, commitUrl, filePath, line));
		body.append("\n\n</td>");
		// Counts all data flows, although at most three are expanded in the details row.
		body.append(String.format("<td>%d</td>", finding.getDataFlows().size()));

		if(includeDateColumn) {
			// A blank creation time still writes an empty cell, so the row keeps six cells and
			// stays aligned with the header.
			if(StringUtils.isNotBlankOrWhitespace(finding.getCreatedTime())) {
				// hh gives a 12-hour clock and aa the AM/PM marker; a time of 14:05 renders as
				// 02:05pm after the lower-casing below.
				String dateFormat = "yyyy-MM-dd hh:mmaa";
				SimpleDateFormat sdf = new java.text.SimpleDateFormat (dateFormat);
				// Formats in GMT so the shown time does not depend on the server's default zone.
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				String date = sdf.format(DateTimeUtils.parseDate(finding.getCreatedTime(), null)).replace("AM","am").replace("PM","pm");
				body.append(String.format("<td>%s</td>", date));
			} else {
				body.append("<td></td>");
			}
		}

		body.append("</tr>");
	}

	/**
	 * Writes the full-width details row under a summary row; the sections inside depend on the
	 * options and the finding's suppression state.
	 */
	public static void additionalInfoMarkdown(StringBuilder body, SastFinding finding, MarkdownOptions options, boolean last, int findingsColumnCount, JsonSerializer jsonSerializer) {
		body.append(String.format("<tr><td colspan='%d'>", findingsColumnCount));

		// The vulnerable-code block is written in every mode; everything after it depends on
		// skipAdditionalInfo.
		vulnerableCodeMarkdown(body, finding, options);

		if (options.isSkipAdditionalInfo()) {
			// Link finding to the Issues tab (GitHub issue) or Files changed tab (PR comment) in GitHub repo
			// If neither exists, plain "issue" text is used
			String link = buildFindingLocationLink(options, finding);
			// The link is "issue #N" or "pull request" when the finding carries those ids,
			// otherwise the plain word issue.
			body.append(String.format("\n\nTo see more details and perform any actions, please go to the %s\n", link));
			
		} else {
			// Remediation renders before training and suppression, which fixes the order of the
			// collapsible sections.
			if (finding.hasRemediation()) {
				remediationMarkdown(body, finding, options, jsonSerializer);
			}

			if (options.isCodeTrainingEnabled()) {
				codeWarriorMarkdown(body, finding);
			}

			// Suppression state is checked in priority order: requested first, then rejected, and
			// only if neither applies are suppression actions offered.
			if (finding.isSuppressionRequested()) {
				// Someone previously requested to suppress the finding, display requested status
				body.append("\n:heavy_check_mark: **Finding suppression was requested**\n\n");
				body.append("The person responsible for reviewing suppression requests can now do so in the Mend Platform. Once a decision is made, you will receive an update here.");

				// Show how to comment to the security reviewer when comment info and comment actions are enabled
				if (options.isCommentInfoEnabled() && options.isCommentActionsEnabled() && !options.isOmitFindingUuidInComments()) {
					body.append("\n\nAdd context or questions for the security reviewer by commenting on this issue:\n\n");
					body.append("```bash\n");
					body.append("/mend comment Your Message\n");
					body.append("```\n\n");
					body.append("Your message will appear in the Mend Platform for the security team to review.\n\n");
				}
			} else if (finding.isSuppressionRejected()) {
				// Display suppression rejected status
				body.append("\n:x: Finding suppression was rejected with comment: ").append(finding.getSuppressionRequestComment());
			} else if (options.isSuppressionEnabled() || options.isSuppressionRequestEnabled()) {
				// With comment actions, text commands are shown; with a finding id for PR
				// comments, or without one when ids are omitted.
				if (options.isCommentActionsEnabled()) {
					if (options.isOmitFindingUuidInComments()) {
						// for non-PR
						suppressionCommentMarkdown(body, options);
					} else {
						// for PR comments
						suppressionCommentMarkdown(body, options, finding);
					}
				} else if (options.isSuppressionEnabled()) {
					// Without comment actions, direct suppression wins over a suppression request
					// when both are enabled.
					suppressionMarkdown(body, finding, jsonSerializer);
				} else {
					suppressionRequestMarkdown(body, finding, jsonSerializer);
				}
			}

			// Discussion is added after any suppression content, even when suppression was
			// requested or rejected.
			if (options.isDiscussionEnabled()) {
				discussionMarkdown(body, options);
			}
		}

		body.append("</td></tr>");
		// A blank full-width row separates consecutive findings.
		if (!last) {
			body.append(String.format("<tr><td colspan='%d'>&nbsp;</td></tr>\n\n", findingsColumnCount));
		}
	}

	/**
	 * Always opens and closes an outer details block; the data-flow block nests inside it only
	 * when extra info is shown.
	 */
	public static void vulnerableCodeMarkdown(StringBuilder body, SastFinding finding, MarkdownOptions options) {
		// Code Snippet block - single entry point
		String commitUrl = options.getCommitUrl();
		// A null results URL becomes empty so the later isEmpty checks can skip the result links.
		String resultsUrl = options.getResultsUrl() == null ? "" : options.getResultsUrl();

		body.append(String.format("<details><summary><a href='#'>%s</a> Vulnerable Code</summary>\n\n", MEND_ICON));

		int line = finding.getSharedStep().getLine();
		String filePath = replaceWhitespaceForUrl(finding.getSharedStep().getFile());
		// CWE-description findings link to the single line; others link to a range of up to five
		// lines before the finding.
		if (finding.isDescriptionCwe()) {
			body.append(String.format("%s/%s#L%d\n\n", commitUrl, filePath, line));
		} else {

			long snippetStartLine = Math.max(1, line - 5);
			body.append(String.format("%s/%s#L%d-L%d\n\n", commitUrl, filePath, snippetStartLine, line));
		}


		// Data Flows Section (only if finding has data flows)
		if (!options.isSkipAdditionalInfo() && isNotEmpty(finding.getDataFlows()) && !finding.isDescriptionCwe()) {
			// Create a collapsed Data flows section
			body.append("<details>\n").append(String.format("<summary>%d Data Flow/s detected</summary></br>\n\n\n", finding.getDataFlows().size()));

			// For each Data Flow
			int counter = 1;
			// Flows are taken in list order and the loop stops after the third.
			for (SastDataFlow dataFlow : finding.getDataFlows()) {
				// The counter rises only when each flow gets its own nested block; with a single
				// flow the loop ends after one pass anyway.
				if (counter > DATAFLOW_COUNT_LIMIT) {
					break;
				}

				// Each flow gets its own nested, numbered block only when there are several flows.
				if (finding.getDataFlows().size() > 1) {
					body.append("<details>\n").append(String.format("<summary>View Data Flow %d</summary>\n\n", counter++));
				}

				// Steps with descriptions are used only when that option is on and steps exist;
				// otherwise the bare input flow is used, if present.
				if (options.isDisplayDataFlowStepsWithDescriptions() && dataFlow.getSteps() != null) {
					// Long flows show the first five and last five steps; with 12 steps, steps 1
					// to 5 and 8 to 12 are shown and 6 to 7 are left out.
					if (dataFlow.getSteps().size() > 10) {

						dataFlow.getSteps().stream().limit(5).forEach(step -> {
							if (step.getDescription() != null) {
								body.append(String.format("%s\n\n", step.getDescription()));
							}
							body.append(String.format("%s/%s#L%d\n\n", commitUrl, replaceWhitespaceForUrl(step.getFile()), step.getLine()));
						});

						// The link to the remaining steps sits between the head and tail and is
						// written only when a results URL exists.
						if (!resultsUrl.isEmpty()) {
							body.append(String.format("\n\n[View remaining steps](%s)\n\n", getFindingDetailsUrl(resultsUrl, finding.getId())));
						}

						// Skipping size minus 5 leaves exactly the last five steps, which cannot
						// overlap the first five because size is above 10.
						dataFlow.getSteps().stream().skip(dataFlow.getSteps().size() - 5).forEach(step -> {
							if (step.getDescription() != null) {
								body.append(String.format("%s\n\n", step.getDescription()));
							}
							body.append(String.format("%s/%s#L%d\n\n", commitUrl, replaceWhitespaceForUrl(step.getFile()), step.getLine()));
						});
					} else {
						dataFlow.getSteps().forEach(step -> {
							if (step.getDescription() != null) {
								body.append(String.format("%s\n\n", step.getDescription()));
							}
							body.append(String.format("%s/%s#L%d\n\n", commitUrl, replaceWhitespaceForUrl(step.getFile()), step.getLine()));
						});
					}

				} else if (dataFlow.getInputFlow() != null) {
					// The same head-and-tail split as above, but the steps carry no description,
					// only file and line links.
					if (dataFlow.getInputFlow().size() > 10) {
						// If Data Flow is greater than 10, only include first 5 and last 5
						dataFlow.getInputFlow().stream().limit(5).forEach(step -> body.append(String.format( "%s/%s#L%d\n\n", commitUrl, replaceWhitespaceForUrl(step.getFile()), step.getLine())));

						// if hyperlink, add link to remaining steps
						if (!resultsUrl.isEmpty()) {
							body.append(String.format("\n\n[View remaining steps](%s)\n\n", getFindingDetailsUrl(resultsUrl, finding.getId())));
						}

						dataFlow.getInputFlow().stream().skip(dataFlow.getInputFlow().size() - 5).forEach(step -> body.append(String.format("%s/%s#L%d\n\n", commitUrl, replaceWhitespaceForUrl(step.getFile()), step.getLine())));
					} else {
						dataFlow.getInputFlow().forEach(step -> body.append(String.format("%s/%s#L%d\n\n", commitUrl, replaceWhitespaceForUrl(step.getFile()), step.getLine())));
					}
				}

				// Closes the per-flow block only when the matching one was opened above.
				if (finding.getDataFlows().size() > 1) {
					body.append("</details>\n");
				}
			}

			// Matches the limit of three expanded flows, so the link appears only when some flows
			// were left out.
			if (finding.getDataFlows().size() > 3 && !resultsUrl.isEmpty()) {
				body.append(String.format("\n\n[View more Data Flows](%s)\n\n", getFindingDetailsUrl(resultsUrl, finding.getId())));
			}

			// Closes the data-flow block; the outer Vulnerable Code block is closed after this
			// if-block.
			body.append("</details>\n");
		}
		body.append("</details>\n\n");
	}

	/**
	 * Builds a link to one finding in the results view, picking the query separator by whether the
	 * URL already has a project parameter.
	 */
	private static String getFindingDetailsUrl(String resultsUrl, String findingId) {
		String resultsUrlQueryParams = "&findingSnapshotId=";
		// A URL with "project=" already has a query, so the id goes after an ampersand; otherwise
		// it starts the query with a question mark.
		if (!resultsUrl.contains("project=")) {
			resultsUrlQueryParams = "?vulnId=";
		}
		// For a URL ending "?project=7" and id "abc" the result ends
		// "?project=7&findingSnapshotId=abc&filtered=yes".
		return String.format("%s%s%s&filtered=yes", resultsUrl, resultsUrlQueryParams, findingId);
	}

	public static void remediationMarkdown(StringBuilder body, SastFinding finding, MarkdownOptions options, JsonSerializer jsonSerializer) {

		//remediation begin
		body.append(String.format("<details><summary><a href='#'>%s</a> Remediation Suggestion</summary>\n\n", REMEDIATION_ICON));
		// Four modes, checked in order: link elsewhere, text commands, preview checkbox only, or
		// preview URLs with action checkboxes.
		if (options.isOmitActionsInPullRequestComments()) {
			// Output: To remediate this finding, navigate to the corresponding [issue #123](https://github.com/org/repo/issues/123) / [pull request](https://github.com/org/repo/pull/456)
			String link = buildFindingLocationLink(options, finding);
			body.append(String.format("To remediate this finding, navigate to the corresponding %s\n\n", link));
		} else if (options.isCommentActionsEnabled()) {
			// In command mode the preview URLs replace the checkbox once a remediation exists.
			if (finding.getRemediation() != null) {
				// Remediation is available
				remediationPreviewUrlsMarkdown(body, finding);
			} else {
				// Remediation is not available, display remediation preview checkbox
				remediationPreviewCheckboxMarkdown(body, finding, jsonSerializer);
			}
			// The commands are shown whether or not a remediation has been computed yet.
			remediationCommandMarkdown(body, finding, options);
		} else if (options.isNoRemediationPreview()) {
			// Preview is disabled
			remediationPreviewCheckboxMarkdown(body, finding, jsonSerializer);
		} else {
			// Preview is enabled
			if (finding.getRemediation() != null) {
				// Remediation is available
				remediationPreviewUrlsMarkdown(body, finding);
				// Without a serializer only the preview URLs appear, since the checkboxes need the
				// embedded JSON.
				if (jsonSerializer != null) {
					// The START/END markers bound the checkbox region, and the JSON sits inside an
					// HTML comment that the rendered view hides.
					body.append("<!-- SAST-REMEDIATION-OPEN-PR-START -->\n");
					body.append(String.format("- [ ] Create pull request into %s\n", options.getBranchName()));
					if (options.isApplyRemediationUsingCommit()) {
						// The commit option adds a second checkbox that updates the branch instead
						// of opening a pull request.
						body.append(String.format("- [ ] Update %s\n", options.getBranchName()));
					}
					body.append("\n<!-- <SAST-REMEDIATION>");
					body.append(jsonSerializer.serialize(SastRemediationInput.builder()
							.id(finding.getRemediation().getId())
							.findingId(finding.getId())
							.scanId(finding.getScanId())
							.build()));
					body.append("</SAST-REMEDIATION> -->");
					body.append("<!-- SAST-REMEDIATION-OPEN-PR-END -->\n");
					// The feedback checkboxes carry their own copy of the same JSON payload inside
					// their own markers.
					body.append("<!-- SAST-REMEDIATION-FEEDBACK-START -->\n");
					body.append("**Remediation feedback:**\n\n");
					body.append("- [ ] :thumbsup: Like\n");
					body.append("- [ ] :thumbsdown: Dislike\n");
					body.append("\n<!-- <SAST-REMEDIATION>");
					body.append(jsonSerializer.serialize(SastRemediationInput.builder()
							.id(finding.getRemediation().getId())
							.findingId(finding.getId())
							.scanId(finding.getScanId())
							.build()));
					body.append("</SAST-REMEDIATION> -->");
					body.append("<!-- SAST-REMEDIATION-FEEDBACK-END -->\n");
					body.append(ACTION_WAIT_DISCLAIMER);
				}
			}
		}
		body.append("</details>\n\n");
		//remediation END
	}

	/**
	 * Adds the remediation preview checkbox (<more details> in security-finding)
	 */
	private static void remediationPreviewCheckboxMarkdown(StringBuilder body, SastFinding finding, JsonSerializer jsonSerializer) {
		// With a null serializer nothing at all is appended, not even the checkbox text.
		if (jsonSerializer != null) {
			body.append("<!-- SAST-REMEDIATION-PREVIEW-START -->\n");
			body.append("- [ ] Remediation Suggestion can be provided, check to compute remediation\n");
			body.append("\n<!-- <SAST-FINDING-DATA>");
			body.append(jsonSerializer.serialize(SastFindingDataInput.builder()
					.findingId(finding.getId())
					.scanId(finding.getScanId())
					.projectId(finding.getProjectId())
					.build()));
			body.append("</SAST-FINDING-DATA> -->");
			body.append("<!-- SAST-REMEDIATION-PREVIEW-END -->\n");
		}
	}

	private static void remediationPreviewUrlsMarkdown(StringBuilder body, SastFinding finding) {
		// Precondition: getRemediation() must be non-null, as both callers check; ofNullable turns
		// a null URL list into no output.
		Stream.ofNullable(finding.getRemediation().getPreviewUrls())
				.flatMap(Collection::stream)
				.forEach(url -> body.append(String.format("%s\n\n", url)));
	}

	private static void remediationCommandMarkdown(StringBuilder body, SastFinding finding, MarkdownOptions options) {
		// When ids are omitted the commands act on the current context; otherwise each command
		// ends with a space and the snapshot id.
		String uuidSuffix = options.isOmitFindingUuidInComments() ? "" : " " + finding.getSnapshotId();
		body.append("To remediate this finding by opening a pull request, comment:\n");
		body.append("```bash\n");
		body.append(String.format("/mend code remediate pull-request%s\n", uuidSuffix));
		body.append("```\n\n");

		// The commit command appears only when remediation by commit is enabled, mirroring the
		// checkbox mode.
		if (options.isApplyRemediationUsingCommit()) {
			body.append(String.format("To remediate this finding by committing to %s, comment:\n", options.getBranchName()));
			body.append("```bash\n");
			body.append(String.format("/mend code remediate commit%s\n", uuidSuffix));
			body.append("```\n\n");
		}

		body.append("To provide feedback on this remediation, comment:\n");
		body.append("```bash\n");
		body.append(String.format("/mend code remediate feedback positive%s\n", uuidSuffix));
		body.append("```\n");

		body.append("```bash\n");
		body.append(String.format("/mend code remediate feedback negative%s\n", uuidSuffix));
		body.append("```\n\n");
	}


	/**
	 * Passes a null finding, which gives the issue form of the commands and makes
	 * buildFindingLocationLink return the plain word issue.
	 */
	public static void suppressionCommentMarkdown(StringBuilder body, MarkdownOptions options) {
		suppressionCommentMarkdown(body, options, null);
	}

	public static void suppressionCommentMarkdown(StringBuilder body, MarkdownOptions options, SastFinding finding) {
		//Suppress request finding OPTIONS
		body.append(String.format("<details><summary><a href='#'>%s</a> Suppress Finding</summary>\n\n", SUPPRESS_ICON));
		// The finding may be null here; buildFindingLocationLink handles that case.
		if (options.isOmitActionsInPullRequestComments()) {
			String link = buildFindingLocationLink(options, finding);
			body.append(String.format("To suppress this finding, navigate to the corresponding %s\n\n", link));
		} else {
			// One command block per configured reason, in list order; an empty list leaves the
			// section with only its summary.
			for (String reason : options.getSuppressionReasons()) {
				// Hyphens become spaces only in the heading; the command keeps the raw reason so
				// it can be copied as is.
				String displayName = reason.replace("-", " ");
				body.append(String.format("To suppress this finding as a **%s**, comment:\n", displayName));
				body.append("```bash\n");
				if (finding != null) {
					// used for pr comments
					body.append(String.format("/mend code suppress %s %s Optional Comment\n", reason, finding.getSnapshotId()));
				} else {
					// used for issues
					body.append(String.format("/mend code suppress %s Optional Comment\n", reason));
				}
				body.append("```\n\n");
			}
		}
		body.append("</details>\n\n");
	}

	/**
	 * The START/END markers wrap the whole details block, while the JSON payload appears only when
	 * a serializer is given.
	 */
	public static void suppressionMarkdown(StringBuilder body, SastFinding finding, JsonSerializer jsonSerializer) {
		body.append("<!-- SAST-SUPPRESSION-START -->\n");

		body.append(String.format("<details><summary><a href='#'>%s</a> Suppress Finding</summary>\n\n", SUPPRESS_ICON));
		body.append("- [ ] ... as False Alarm\n");
		body.append("- [ ] ... as Acceptable Risk\n");
		if (jsonSerializer != null) {
			body.append("\n<!-- <SAST-FINDING-DATA>");
			body.append(jsonSerializer.serialize(SastFindingDataInput.builder()
					.findingId(finding.getId())
					.scanId(finding.getScanId())
					.projectId(finding.getProjectId())
					.build()));
			body.append("</SAST-FINDING-DATA> -->\n");
		}
		// The disclaimer is appended even when no serializer was given.
		body.append(ACTION_WAIT_DISCLAIMER);

		body.append("</details>\n\n");
		body.append("<!-- SAST-SUPPRESSION-END -->\n");
	}

	/**
	 * Same layout as suppressionMarkdown but with request markers and summary text.
	 */
	public static void suppressionRequestMarkdown(StringBuilder body, SastFinding finding, JsonSerializer jsonSerializer) {
		body.append("<!-- SAST-REQUEST-SUPPRESSION-START -->\n");

		body.append(String.format("<details><summary><a href='#'>%s</a> Request Suppression</summary>\n\n", SUPPRESS_ICON));
		body.append("- [ ] ... as False Alarm\n");
		body.append("- [ ] ... as Acceptable Risk\n");
		if (jsonSerializer != null) {
			body.append("\n<!-- <SAST-FINDING-DATA>");
			body.append(jsonSerializer.serialize(SastFindingDataInput.builder()
					.findingId(finding.getId())
					.scanId(finding.getScanId())
					.projectId(finding.getProjectId())
					.build()));
			body.append("</SAST-FINDING-DATA> -->\n");
		}
		body.append(ACTION_WAIT_DISCLAIMER);

		body.append("</details>\n\n");
		body.append("<!-- SAST-REQUEST-SUPPRESSION-END -->\n");
	}

    public static void codeWarriorMarkdown(StringBuilder body, SastFinding finding) {
        CodeWarriorContent codeWarriorContent = finding.getCodeWarriorContent();
        // A finding without training content adds nothing.
        if (codeWarriorContent != null) {
            body.append(String.format("<details>\n\n<summary><a href='#'>%s</a> Secure Code Warrior Training Material</summary>\n\n", CODE_WARRIOR_ICON));

            // The training entry is shown only when its URL is not blank.
            if (StringUtils.isNotBlankOrWhitespace(codeWarriorContent.getTrainingUrl())) {
                body.append("● Training\n\n");
                body.append(String.format("&nbsp;&nbsp;&nbsp;▪ [Secure Code Warrior %s Training](%s)\n\n", finding.getType().getName(), codeWarriorContent.getTrainingUrl()));
            }

            if (isNotEmpty(codeWarriorContent.getVideos())) {
                body.append("● Videos\n\n");
                int counter = 1;
                // get video URLs and names
                for (String videoUrl : codeWarriorContent.getVideos()) {
                    // A single video gets no number; with several, they are numbered from 1 in
                    // list order.
                    if (codeWarriorContent.getVideos().size() == 1) {
                        body.append(String.format("&nbsp;&nbsp;&nbsp;▪ [Secure Code Warrior %s Video](%s)\n\n", finding.getType().getName(), videoUrl));
                    } else {
                        body.append(String.format("&nbsp;&nbsp;&nbsp;▪ [Secure Code Warrior %s Video %d](%s)\n\n", finding.getType().getName(), counter++, videoUrl));
                    }
                }
            }

            if (isNotEmpty(codeWarriorContent.getLinks())) {
                body.append("● Further Reading\n\n");
                // Link order follows the map's key iteration order.
                for (String name : codeWarriorContent.getLinks().keySet()) {
                    body.append(String.format("&nbsp;&nbsp;&nbsp;▪ [%s](%s)\n\n", name, codeWarriorContent.getLinks().get(name)));
                }
            }

            body.append("</details>\n\n");
        }
    }

    public static void discussionMarkdown(StringBuilder body, MarkdownOptions options) {
		body.append("<details>\n\n<summary>:speech_balloon: Discuss Finding</summary>\n\n");
		// PR comments only point to the issue; issues get the comment command.
		if (options.isOmitActionsInPullRequestComments()) {
			// Finding discussion only allowed for issues, not applicable to PR comments
			body.append("To discuss this finding with the security team, navigate to the corresponding issue in the **Issues** tab.\n\n");
		} else {
			body.append("Add context or questions for the security reviewer by commenting on this issue:\n\n");
			body.append("```bash\n");
			body.append("/mend comment Your Message\n");
			body.append("```\n\n");
			body.append("Your message will appear in the Mend Platform for the security team to review.\n\n");
		}
		body.append("</details>\n\n");
	}

	/**
	 * Matching ignores case; null or any other value falls back to the low shield.
	 */
	public static String getSeverityImage(String severity){
		if ("medium".equalsIgnoreCase(severity))
			return MEDIUM_VUL_SHIELD;
		else if ("high".equalsIgnoreCase(severity))
			return HIGH_VUL_SHIELD;
		else
			return LOW_VUL_SHIELD;
	}

	/**
	 * Extracts the base repository URL from the commit URL.
	 * E.g., "https://github.com/org/repo/blob/abc123" -> "https://github.com/org/repo"
	 *
	 * @param commitUrl Full commit URL (e.g., "https://github.com/org/repo/blob/abc123")
	 * @return Base repository URL (e.g., "https://github.com/org/repo")
	 */
	private static String getRepoBaseUrl(String commitUrl) {
		// A null commit URL gives an empty base, so built links start with "/issues/" or "/pull/".
		if (commitUrl == null) {
			return "";
		}
		// Commit URL format: {baseUrl}/blob/{sha} or {baseUrl}/commit/{sha}
		if (commitUrl.contains("/blob/")) {
			return commitUrl.substring(0, commitUrl.indexOf("/blob/"));
		} else if (commitUrl.contains("/commit/")) {
			return commitUrl.substring(0, commitUrl.indexOf("/commit/"));
		}
		return commitUrl;
	}

	/**
	 * Builds a location link for a finding.
	 * - If issue exists: returns "[issue #123](url)"
	 * - If PR comment exists: returns "[pull request](url)"
	 * - Otherwise: returns "issue" (plain text)
	 *
	 * @param options MarkdownOptions containing commitUrl with repo URL
	 * @param finding The finding with issueId or prCommentId
	 * @return Link to Issues tab or PR Files Changed tab, or plain "issue" text
	 */
	public static String buildFindingLocationLink(MarkdownOptions options, SastFinding finding) {
		// A null finding, as passed by the issue form of the suppression commands, gives plain
		// text.
		if (finding == null) {
			return "issue";
		}

		String repoBaseUrl = getRepoBaseUrl(options.getCommitUrl());

		String issueId = finding.getIssueId();
		// An issue id takes precedence over any PR comment id.
		if (isNotEmpty(issueId)) {
			return String.format("[issue #%s](%s)", issueId, repoBaseUrl + "/issues/" + issueId);
		}

		String prCommentId = finding.getPrCommentId();
		String prNumber = finding.getPrNumber();
		// A PR link needs both the PR number and the comment id; for PR 5 and comment 9 it ends
		// "/pull/5#discussion_r9".
		if (isNotEmpty(prCommentId) && isNotEmpty(prNumber)) {
			return String.format("[pull request](%s)", repoBaseUrl + "/pull/" + prNumber + "#discussion_r" + prCommentId);
		}

		return "issue";
	}

    /**
     * Replaces whitespaces with %20 so they can be used in URLs.
     * Example. dir/dir with whitespace/file name.js -> dir/dir%20with%20whitespace/file%20name.js
     */
    private static String replaceWhitespaceForUrl(String path) {
        // Runs of any whitespace, including tabs, collapse into one %20, so "a  b" becomes
        // "a%20b".
        return path.replaceAll("\\s+", "%20");
    }
}
