/*
 * Immutable, builder-made settings for finding details: issue type, minimum severity, PR summary
 * severity threshold, and whether the branch matches base.
 */
package com.valsanor.bolt.model.sast;

import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class SastFindingDetailsScope {

	private final String issueType;
	private final SastFindingSeverity minIssueSeverity;
	private final SastFindingSeverity prSummarySeverityThreshold;
	private final boolean branchMatchingBase;
}
