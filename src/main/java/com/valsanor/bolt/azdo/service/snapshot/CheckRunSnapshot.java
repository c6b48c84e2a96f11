/*
 * Holds one check's report for a commit as nine strings set once in the constructor; only the org
 * and repo ids have getters, which the reader compares, ignoring case, to drop snapshots stored
 * under another owner.
 */
package com.valsanor.bolt.azdo.service.snapshot;

/**
 * One check's rendered report, written by CheckRunSnapshotPublisher and read back
 * by CheckRunSnapshotReader.
 */
public class CheckRunSnapshot {
    private final String orgId;
    private final String repoId;
    private final String commitId;
    private final String prId;
    /**
     * For an unregistered hidden header this is the header itself, or "unknown" when null.
     */
    private final String checkType;
    private final String title;
    /**
     * The publisher treats any value but "pending", ignoring case, as final.
     */
    private final String state;
    private final String markdown;
    /**
     * Instant.toString of the publisher's clock, in ISO-8601 form.
     */
    private final String updatedAt;

    public CheckRunSnapshot(String orgId, String repoId, String commitId, String prId,
                            String checkType, String title, String state, String markdown, String updatedAt) {
        this.orgId = orgId;
        this.repoId = repoId;
        this.commitId = commitId;
        this.prId = prId;
        this.checkType = checkType;
        this.title = title;
        this.state = state;
        this.markdown = markdown;
        this.updatedAt = updatedAt;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getRepoId() {
        return repoId;
    }
}
