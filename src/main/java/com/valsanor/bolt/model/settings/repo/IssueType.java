/*
 * Two grouping modes; IssueSettings defaults to VULNERABILITY.
 */
package com.valsanor.bolt.model.settings.repo;

/**
 * How vulnerability issues are grouped: one per vulnerability or one per direct dependency.
 */
public enum IssueType {
    VULNERABILITY,
    DEPENDENCY
}
