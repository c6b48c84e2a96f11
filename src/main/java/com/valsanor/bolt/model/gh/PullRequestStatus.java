/*
 * Pull request states, plus NOT_EXISTS for when no pull request exists.
 */
package com.valsanor.bolt.model.gh;

public enum PullRequestStatus {
    OPEN,
    CLOSED,
    MERGED,
    NOT_EXISTS
}
