/*
 * Builds the markdown body of an issue that reports a single SAST finding. The body has a heading,
 * two hidden HTML comments that carry the finding's global id and snapshot id, and a sentence
 * giving the first-detection and last-scan times in GMT. SastCommonMarkdown.findingsMarkdown then
 * renders the finding itself, with options fixed for a one-finding issue. createMarkdown also
 * rewrites the commit URL held in the shared model before it reads that URL back.
 */
package com.valsanor.bolt.gh.service.body.issues.markdown.sast;

import com.valsanor.bolt.gh.service.body.checks.markdown.sast.SastCommonMarkdown;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.sast.SastFindingIssue;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.markdown.sast.MarkdownOptions;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.ObjectUtils;

public class SastFindingIssueMarkdown implements Markdown {

	private final IssuePublishModel model;
	private final JsonSerializer jsonSerializer;
	private String platformName;

	public SastFindingIssueMarkdown(IssuePublishModel model, JsonSerializer jsonSerializer) {
		this.model = model;
		this.jsonSerializer = jsonSerializer;
	}

	@Override
	public String createMarkdown() {

		// The cast throws ClassCastException if the model holds any other issue type.
		SastFindingIssue issue = (SastFindingIssue) model.getLorleRixIssue();
		// Turns commit links into file-view links, and the change stays in the shared model. A
		// second call finds no "/commit/" left to replace. A null commit URL throws
		// NullPointerException here.
		model.setCommitUrl(model.getCommitUrl().replace("/commit/", "/blob/"));
		platformName= (issue.isUnifiedPlatform()) ? "Mend Application" : "Mend SAST Application";

		StringBuilder builder = new StringBuilder();
		builder.append("# Code Security Finding").append("\n");

		// HTML comments are not rendered on GitHub, but they keep both ids in the body text.
		builder.append("<!-- <SAST-FINDING>").append(issue.getFinding().getGlobalId()).append("</SAST-FINDING> -->").append("\n");
		builder.append("<!-- <SAST-FINDING-SNAPSHOT>").append(issue.getFinding().getSnapshotId()).append("</SAST-FINDING-SNAPSHOT> -->").append("\n");

		builder.append("This finding was first detected on ");
		String detectionDate = issue.getFinding().getCreatedTime();
		// A blank created time appends nothing, so the sentence reads "detected on  and is still
		// present". The pattern prints a 12-hour time with an AM/PM marker, which the replace
		// calls lowercase, followed by the GMT zone name.
		if (StringUtils.isNotBlankOrWhitespace(detectionDate)) {
			String dateFormat = "yyyy-MM-dd hh:mmaa z";
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			builder.append(sdf.format(DateTimeUtils.parseDate(detectionDate, null)).replace("AM", "am").replace("PM", "pm"));
		}

		builder.append(" and is still present in the last scan performed on ");
		String lastScanDate = issue.getStartTime();
		if (StringUtils.isNotBlankOrWhitespace(lastScanDate)) {
			String dateFormat = "yyyy-MM-dd hh:mmaa z";
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			builder.append(
				sdf.format(DateTimeUtils.parseDate(lastScanDate, null)).replace("AM", "am").replace("PM", "pm"));
		}
		builder.append(":").append("\n");

		// Only the first branch name is used. The name stays empty when the issue or its branch
		// list is empty.
		String branchName = "";
		if (ObjectUtils.isNotEmpty(model.getLorleRixIssue())
			&& ObjectUtils.isNotEmpty(model.getLorleRixIssue().getBranchNames())) {
			branchName = model.getLorleRixIssue().getBranchNames().stream().findFirst().orElse("");
		}

		MarkdownOptions options = MarkdownOptions.builder()
			.commitUrl(model.getCommitUrl())
			.resultsUrl(issue.getResultsUrl())
			.branchName(branchName)
			.suppressionEnabled(issue.isSuppressionEnabled())
			.suppressionRequestEnabled(issue.isSuppressionRequestEnabled())
			.applyRemediationUsingCommit(false)
			.noRemediationPreview(true)
			.includeDateColumn(false)
			.codeTrainingEnabled(issue.isCodeTrainingEnabled())
			.commentActionsEnabled(issue.isCommentActionsEnabled())
			.commentInfoEnabled(issue.isCommentInfoEnabled())
			.discussionEnabled(issue.isDiscussionEnabled())
			.omitFindingUuidInComments(true)
			.build();
		// The limit of 1 matches the one-element list.
		SastCommonMarkdown.findingsMarkdown(builder, List.of(issue.getFinding()), 1, options, jsonSerializer);

		return builder.toString();
	}

}
