/*
 * Builds the markdown body of a repository-wide SAST report issue. It writes scan metadata, a
 * checkbox block between marker comments, and up to a limited number of detailed findings through
 * SastCommonMarkdown.findingsMarkdown. It adds a per-type overview table only when the findings
 * exceed that limit. The limit is FINDING_COUNT_LIMIT minus the model's number of alerts to
 * ignore. createMarkdown, createFindingsSection and createOverviewSection all append to one shared
 * StringBuilder, in that order.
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
	 * Base budget for detailed findings. It is reduced per model, so 3 alerts to ignore leaves
	 * room for 7 findings.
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
		// Rewrites commit links to file-view links in the shared model before the findings section
		// reads it.
		model.setCommitUrl(model.getCommitUrl().replace("/commit/", "/blob/"));
		platformName = (issue.getScanResults().isUnifiedPlatform()) ? "Mend Application"
				: "Mend SAST Application";

		SastScanResults scanResults = issue.getScanResults();

		StringBuilder builder = new StringBuilder();
		builder.append("# Code Security Report").append("\n");
		builder.append("\n\n### Scan Metadata\n\n");
		builder.append("**Latest Scan:** ");
		String startTime = scanResults.getStartTime();
		if (StringUtils.isNotBlankOrWhitespace(startTime)) {
			// No time zone is set on this formatter and the pattern has no zone letter, so the
			// time prints in the JVM's default zone without a suffix.
			String dateFormat = "yyyy-MM-dd hh:mmaa";
			SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
			builder.append(
					dateFormatter.format(DateTimeUtils.parseDate(startTime, null)).replace("AM", "am").replace("PM", "pm"));
		}
		builder.append("\n");
		builder.append("**Total Findings:** ").append(scanResults.getTotalVulnerabilities());
		builder.append(" | **New Findings:** ").append(scanResults.getNewFindingsCount());
		builder.append(" | **Resolved Findings:** ").append(scanResults.getResolvedFindingsCount());
		builder.append("\n");
		builder.append("**Tested Project Files:** ").append(scanResults.getTestedFiles()).append("\n");
		// A null language list throws NullPointerException here. An empty list prints "0 ()".
		builder.append("**Detected Programming Languages:** ").append(scanResults.getLanguages().size());
		builder.append(" (");
		String languages = scanResults.getLanguages()
				.stream()
				.map(l -> l.replace("*", "\\*")) // escape asterisks so markdown does not treat them as emphasis
				.collect(Collectors.joining(", "));
		builder.append(languages);
		builder.append(")");
		builder.append("\n");

		// The marker comments delimit the checkbox line so it can be located in the body text.
		builder.append("<!-- SAST-MANUAL-SCAN-START -->").append("\n");
		builder.append("- [ ] Check this box to manually trigger a scan ").append("\n");
		builder.append("<!-- SAST-MANUAL-SCAN-END -->").append("\n");
		builder.append(
				"> <strong>Note:</strong> GitHub may take a few seconds to process actions triggered via checkboxes.\n"
						+ "Please wait until the change is visible before continuing.")
				.append("\n\n");

		if (scanResults.getFindings() != null && !scanResults.getFindings().isEmpty()) {
			createFindingsSection(scanResults, builder);
		}

		// This uses the same threshold as createFindingsSection. With the base limit of 10 and
		// nothing ignored, 12 findings give the top-10 list plus this table, and 10 findings give
		// only "Finding Details". If more than 10 alerts are ignored, the threshold goes negative,
		// so even an empty, non-null list adds the table.
		if (scanResults.getFindings() != null
				&& scanResults.getFindings().size() > FINDING_COUNT_LIMIT - model.getNumberOfAlertsToIgnore()) {
			createOverviewSection(builder, scanResults.getVulnerabilityOverviews());
		}

		return builder.toString();
	}

	private void createFindingsSection(SastScanResults scanResults, StringBuilder builder) {
		List<SastFinding> findings = scanResults.getFindings();
		// For example, 10 minus 2 ignored alerts gives 8. That value is both the header's count
		// and the limit passed to findingsMarkdown.
		int displayedFindingsCount = FINDING_COUNT_LIMIT - model.getNumberOfAlertsToIgnore();

		if (findings.size() > displayedFindingsCount) {
			builder.append("\n\n### Most Relevant Findings\n");
			builder.append("> The list below presents the ").append(displayedFindingsCount)
					.append(" most relevant findings that need your attention. ");
			// A null results URL throws NullPointerException. An empty one omits the link
			// sentence.
			if (!scanResults.getResultsUrl().isEmpty()) {
				String projectLatestScanUrl = getProjectLatestScanUrl(scanResults.getResultsUrl());
				builder.append(String.format(
						"To view information on the remaining findings, navigate to the [%s](%s).",
						platformName, projectLatestScanUrl));
			}
			builder.append("\n\n");

		} else {
			builder.append("\n\n### Finding Details\n");
		}

		if (ObjectUtils.isNotEmpty(findings)) {
			String branchName = "";
			if (ObjectUtils.isNotEmpty(model.getLorleRixIssue())
					&& ObjectUtils.isNotEmpty(model.getLorleRixIssue().getBranchNames())) {
				branchName = model.getLorleRixIssue().getBranchNames().stream().findFirst().orElse("");
			}

			// Unlike the single-finding issue, this enables remediation previews and the date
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
					.commentActionsEnabled(scanResults.isCommentActionsEnabled())
					.codeTrainingEnabled(scanResults.isCodeTrainingEnabled())
					.build();
			SastCommonMarkdown.findingsMarkdown(builder, findings, displayedFindingsCount, options, jsonSerializer);
		}

	}

	/**
	 * Points a results URL at the application view instead of a single scan, when it carries a
	 * project parameter. The pattern needs at least one character before and after the scan
	 * segment. For example, "x/scans/ab-12/sast?project=p" becomes
	 * "x/applications/sast?project=p". URLs that do not match are returned unchanged.
	 */
	private static String getProjectLatestScanUrl(String resultsUrl) {
		String scanUuidRegex = "/scans/[A-Fa-f0-9-]+/sast";
		if (resultsUrl.contains("project=") && resultsUrl.matches(".+" + scanUuidRegex + ".+")) {
			return resultsUrl.replaceAll(scanUuidRegex, "/applications/sast");
		}
		return resultsUrl;
	}

	/**
	 * Writes one table row per overview: severity icon and label, type name, a CWE link, the
	 * languages joined by commas, and the count. A null overview list throws NullPointerException.
	 */
	private void createOverviewSection(StringBuilder builder, List<SastVulnerabilityOverview> overviews) {
		builder.append("\n\n### Findings Overview\n\n");
		builder.append("\n\n| Severity | Vulnerability Type | CWE | Language | Count |\n");
		builder.append("|-|-|-|-|-|\n");

		for (SastVulnerabilityOverview overview : overviews) {
			builder.append("|");
			builder.append(
					String.format("%s %s", SastCommonMarkdown.getSeverityImage(overview.getSeverity()), overview.getSeverity()));
			builder.append("|").append(overview.getName());
			builder.append(String.format("|[%s](%s)|", overview.getCweId(), overview.getCweUrl()));
			builder.append(String.join(", ", overview.getLanguages())).append("|");
			builder.append(overview.getCount()).append("|\n");
		}
	}
}
