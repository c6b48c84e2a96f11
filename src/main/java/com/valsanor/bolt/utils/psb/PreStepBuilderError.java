/*
 * Lists the error types a failed pre-step builder step can report and turns the step's errorType
 * text into one of them. PreStepBuilderErrorMap keys its display texts by these constants.
 */
package com.valsanor.bolt.utils.psb;

/**
 * Error types of failed pre-step builder steps, as sent in the step's errorType. Types this
 * server does not know map to UNKNOWN and are not shown.
 */
public enum PreStepBuilderError {
    // connectivity steps
    REGISTRY_CONNECTION_FAILED,
    REGISTRY_AUTHENTICATION_FAILED,
    // registry configuration steps
    REGISTRY_CONFIG_NOT_FOUND,
    REGISTRY_CONFIG_INVALID,
    // pre-steps (fetching dependencies)
    DEPENDENCIES_FETCH_FAILED,
    UNKNOWN;

    /**
     * The constant named errorType, or UNKNOWN for null and unknown names.
     */
    public static PreStepBuilderError getValue(String errorType) {
        if (errorType != null) {
            for (PreStepBuilderError error : values()) {
                // The match is exact and case-sensitive, so "registry_config_invalid" falls
                // through to UNKNOWN, and so do any names added to the sender but not to this
                // enum.
                if (error.name().equals(errorType)) {
                    return error;
                }
            }
        }
        return UNKNOWN;
    }
}
