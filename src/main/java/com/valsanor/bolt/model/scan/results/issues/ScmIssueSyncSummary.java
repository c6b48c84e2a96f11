/*
 * Tallies the outcome of syncing issues with an SCM in six categories, each a SummaryCounter
 * created once in the constructor. There are no setters, so callers increment the counters they
 * get from the getters in place, and every reader sees the same running counts.
 */
package com.valsanor.bolt.model.scan.results.issues;

public class ScmIssueSyncSummary {

	private SummaryCounter created;
	private SummaryCounter updated;
	private SummaryCounter closed;
    private SummaryCounter duplicates;
	private SummaryCounter skippedExisting;
	private SummaryCounter ignoredLorleRixIssues;

	public ScmIssueSyncSummary() {

		this.created = new SummaryCounter();
		this.updated = new SummaryCounter();
		this.closed = new SummaryCounter();
		this.duplicates = new SummaryCounter();
		this.skippedExisting = new SummaryCounter();
		this.ignoredLorleRixIssues = new SummaryCounter();
	}

	public SummaryCounter getCreated() {
		return created;
	}

	public SummaryCounter getUpdated() {
		return updated;
	}

	public SummaryCounter getClosed() {
		return closed;
	}

    public SummaryCounter getDuplicates() {
        return duplicates;
    }

	public SummaryCounter getIgnoredLorleRixIssues() {
		return ignoredLorleRixIssues;
	}

	public SummaryCounter getSkippedExisting() {
		return skippedExisting;
	}
}
