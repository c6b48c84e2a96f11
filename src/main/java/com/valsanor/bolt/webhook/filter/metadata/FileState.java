/*
 * Names the three ways a file can change within a commit.
 */
package com.valsanor.bolt.webhook.filter.metadata;

public enum  FileState {
    ADDED,
    REMOVED,
    MODIFIED
}
