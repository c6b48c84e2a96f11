/*
 * Lists the SAST check-run states, each a CheckRunMarkdownType, from in progress through
 * superseded.
 */
package com.valsanor.bolt.model.markdown.checkrun;

public enum SastCheckRunType implements CheckRunMarkdownType {
	IN_PROGRESS,
	FAILED,
	INVALID_CREDENTIALS,
	NO_VULNERABILITIES,
	FOUND_VULNERABILITIES,
	INITIAL_SCAN,
	NO_SUPPORTED_LANGUAGES_DETECTED,
	NO_SUPPORTED_FILES_DETECTED,
	SUPERSEDED
}
