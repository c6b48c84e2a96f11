/*
 * Outcomes a license check run can report, including neutral and previous-run status.
 */
package com.valsanor.bolt.model.markdown.checkrun;

public enum LicenseCheckRunType implements CheckRunMarkdownType {
	FOUND_VIOLATIONS,
	NO_VIOLATIONS,
	PREV_CHECK_RUN_STATUS,
	NEUTRAL
}
