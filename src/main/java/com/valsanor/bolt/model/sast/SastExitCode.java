/*
 * Maps each failure kind to a fixed integer code read through value(). The codes are not ordinal
 * positions, since they start at -1 and skip 0 and 3.
 */
package com.valsanor.bolt.model.sast;

public enum SastExitCode {
    INVALID_TIMEOUT(-1),
    INVALID_CONFIG(1),
    CONNECTION_ERROR(2),
    UNSUPPORTED_LANGUAGES(4),
    LISTENER_ERROR(5),
    ERROR_STARTING_ENGINE(6),
    DIR_CREATE(7),
    UPDATE_ERROR(8),
    FAILED_DUE_TO_DEFINED_THRESHOLD(9),
    ENGINE_FAILURE(10),
    INVALID_TARGET_DIRECTORY(11),
    FEATURE_NOT_ENABLED(12);
    private final int value;

    SastExitCode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
