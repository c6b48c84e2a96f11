/*
 * Holds the outcome of a key rotation run: success and failure counts, a count of items skipped
 * because they had already failed, whether more work remains, whether and why the run was aborted,
 * a log context string, and per-type and per-code error tallies. Every field is final and set once
 * by the constructor, and the getters only read them back.
 */
package com.valsanor.bolt.manager;

import java.util.Map;

public class KeyRotationSummary {

    private final int rotated;
    private final int failed;
    private final long skippedPreviouslyFailed;
    private final boolean hasMore;
    private final boolean aborted;
    private final String abortReason;
    private final String logContext;
    private final Map<String, Integer> errorsByType;
    private final Map<String, Integer> coreErrorsByCode;

    /**
     * Arguments are stored in declaration order with no validation. Both maps are kept by
     * reference, not copied, so later changes the caller makes to them show through the getters.
     */
    public KeyRotationSummary(int rotated, int failed, long skippedPreviouslyFailed, boolean hasMore, boolean aborted,
                              String abortReason, String logContext, Map<String, Integer> errorsByType, Map<String, Integer> coreErrorsByCode) {
        this.rotated = rotated;
        this.failed = failed;
        this.skippedPreviouslyFailed = skippedPreviouslyFailed;
        this.hasMore = hasMore;
        this.aborted = aborted;
        this.abortReason = abortReason;
        this.logContext = logContext;
        this.errorsByType = errorsByType;
        this.coreErrorsByCode = coreErrorsByCode;
    }

    public int getRotated() {
        return rotated;
    }

    public int getFailed() {
        return failed;
    }

    public long getSkippedPreviouslyFailed() {
        return skippedPreviouslyFailed;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public boolean isAborted() {
        return aborted;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public String getLogContext() {
        return logContext;
    }

    public Map<String, Integer> getErrorsByType() {
        return errorsByType;
    }

    public Map<String, Integer> getCoreErrorsByCode() {
        return coreErrorsByCode;
    }
}
