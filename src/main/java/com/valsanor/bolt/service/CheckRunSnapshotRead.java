package com.valsanor.bolt.service;

import java.util.List;

/**
 * Result of a check-run snapshot lookup:
 *
 * <ul>
 *   <li>{@link Outcome#OK}: the snapshots list is returned (it may be empty).
 *   <li>{@link Outcome#DENIED}: the lookup was denied; {@link #getReason()} tells why.
 *   <li>{@link Outcome#UNSUPPORTED}: there is no check-run snapshot path.
 * </ul>
 */
public final class CheckRunSnapshotRead {

    /** Outcome of the check-run snapshot lookup. */
    public enum Outcome { OK, DENIED, UNSUPPORTED }

    private final Outcome outcome;
    private final List<String> snapshots;
    private final String reason;

    private CheckRunSnapshotRead(final Outcome outcome, final List<String> snapshots,
                                  final String reason) {
        this.outcome = outcome;
        this.snapshots = snapshots;
        this.reason = reason;
    }

    public static CheckRunSnapshotRead ok(final List<String> snapshots) {
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list are not
        // seen. A null list or a null element throws NullPointerException.
        return new CheckRunSnapshotRead(Outcome.OK, List.copyOf(snapshots), null);
    }

    public static CheckRunSnapshotRead denied(final String reason) {
        // DENIED and UNSUPPORTED results carry an empty list, so getSnapshots never returns null.
        return new CheckRunSnapshotRead(Outcome.DENIED, List.of(), reason);
    }

    public static CheckRunSnapshotRead unsupported() {
        return new CheckRunSnapshotRead(Outcome.UNSUPPORTED, List.of(), null);
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public List<String> getSnapshots() {
        return snapshots;
    }

    public String getReason() {
        return reason;
    }
}
