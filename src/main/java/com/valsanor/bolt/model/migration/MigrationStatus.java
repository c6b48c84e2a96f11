/*
 * The states a MigrationResult can be in; its shorter constructors start at PENDING.
 */
package com.valsanor.bolt.model.migration;

public enum MigrationStatus {
    PENDING,
    IN_PROGRESS,
    SUCCESS,
    FAILED,
    SKIPPED
}
