/*
 * Fixed set of tag keys, each carrying the string used for it; CTX keeps an uppercase string while
 * the others are camelCase.
 */
package com.valsanor.bolt.model.ws;

public enum EntityTagKey {
    COMMIT_ID("commitId"),
    REPO_FULL_NAME("repoFullName"),
    REPO_ID("repoId"),
    SCAN_ERROR("scanError"),
    CTX("CTX"),
    RELEASE_TAG("releaseTag"),
    RELEASE_TITLE("releaseTitle"),
    SOURCE_URL("sourceUrl"),
    REPO_ARCHIVED("repoArchived");
    private final String value;

    EntityTagKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
