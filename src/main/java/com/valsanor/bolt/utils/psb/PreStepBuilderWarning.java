/*
 * Separates the step error types that are only warnings from real errors. A caller can test the
 * errorType text with hasValue first and read it as a PreStepBuilderError only when that gives
 * false.
 */
package com.valsanor.bolt.utils.psb;

/**
 * Step error types that are only warnings: the scan went on without the registry they name.
 */
public enum PreStepBuilderWarning {
    REGISTRY_NOT_REACHABLE_SKIPPED,
    REGISTRY_CREDENTIALS_MISSING,
    UNKNOWN;

    /**
     * True when errorType names a warning (UNKNOWN itself is not one).
     */
    public static boolean hasValue(String errorType) {
        // For example, "REGISTRY_CREDENTIALS_MISSING" gives true, while null, "UNKNOWN" and every
        // PreStepBuilderError name give false.
        return getValue(errorType) != UNKNOWN;
    }

    /**
     * The constant named errorType, or UNKNOWN for null and unknown names.
     */
    public static PreStepBuilderWarning getValue(String errorType) {
        if (errorType != null) {
            for (PreStepBuilderWarning warning : values()) {
                if (warning.name().equals(errorType)) {
                    return warning;
                }
            }
        }
        return UNKNOWN;
    }
}
