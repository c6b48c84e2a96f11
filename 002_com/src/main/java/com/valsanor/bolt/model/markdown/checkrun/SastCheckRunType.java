/*
 * Lists the states a SAST check-run report is rendered for, from in-progress to findings or
 * unsupported input.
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
    NO_SUPPORTED_FILES_DETECTED
}
