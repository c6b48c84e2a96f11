/*
 * Holds SAST issue-creation settings whose modes are stored as strings and tested
 * case-insensitively by the predicates. Defaults are a "high" minimum severity, one issue per
 * repository, comments gated on a command and updates always.
 */
package com.valsanor.bolt.model.settings.repo;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class SastIssueSettings {
	public static final String SAST_ISSUE_TYPE_REPO = "repo";
	public static final String SAST_ISSUE_TYPE_FINDING = "finding";
	public static final String SAST_ISSUE_TYPE_FINDING_INC_PULL_REQUESTS = "findingIncludingPullRequests";
	public static final String SAST_ISSUE_TYPE_NONE = "none";

	public static final String SAST_ISSUE_UPDATE_MODE_ALWAYS = "always";
	public static final String SAST_ISSUE_UPDATE_MODE_ON_INTERACTION = "onInteraction";

	private String minSeverityLevel = SastFindingSeverity.HIGH.getThresholdConfigValue();
	/**
	 * Same text as SAST_ISSUE_TYPE_REPO.
	 */
	private String issueType = "repo";
	private boolean requireCommandToComment = true;
	private String updateMode = SAST_ISSUE_UPDATE_MODE_ALWAYS;

	public boolean isUpdateOnInteraction() {
		// A null or unrecognised mode returns false.
		return SAST_ISSUE_UPDATE_MODE_ON_INTERACTION.equalsIgnoreCase(updateMode);
	}

	public boolean isIssuePerFinding() {
		// Both finding types count as per-finding. Neither "none" nor an unknown value matches
		// this or isIssuePerRepo.
		return SAST_ISSUE_TYPE_FINDING.equalsIgnoreCase(issueType) || SAST_ISSUE_TYPE_FINDING_INC_PULL_REQUESTS.equalsIgnoreCase(issueType);
	}

	public boolean isIssuePerRepo() {
		return SAST_ISSUE_TYPE_REPO.equalsIgnoreCase(issueType);
	}
}
