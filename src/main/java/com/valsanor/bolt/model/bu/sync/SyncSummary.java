/*
 * Summary counts for a sync over installations: the totals seen, how many discrepancies were
 * found, how many syncs succeeded and the identifiers of the failed ones. The constructors fill
 * progressively more of these fields, and any field a constructor skips stays null until its
 * setter is called.
 */
package com.valsanor.bolt.model.bu.sync;

import java.util.List;

public class SyncSummary {
    /**
     * Counts are boxed Integers, so an unset count reads as null, not zero; unboxing one into an
     * int before it is set throws NullPointerException.
     */
    private Integer totalInstallations;
    private Integer totalDiscrepancies;
    private Integer successfulSyncs;
    private List<String> failedSyncs;

    public SyncSummary() {
    }

    /**
     * Leaves the discrepancy, success and failure fields null, for a summary whose only known
     * figure so far is the installation count.
     */
    public SyncSummary(Integer totalInstallations) {
        this.totalInstallations = totalInstallations;
    }

    public SyncSummary(Integer totalInstallations, Integer totalDiscrepancies) {
        this.totalInstallations = totalInstallations;
        this.totalDiscrepancies = totalDiscrepancies;
    }

    /**
     * Stores the failedSyncs list reference as given, so later changes the caller makes to that
     * list show up here.
     */
    public SyncSummary(Integer totalInstallations, Integer totalDiscrepancies, Integer successfulSyncs, List<String> failedSyncs) {
        this.totalInstallations = totalInstallations;
        this.totalDiscrepancies = totalDiscrepancies;
        this.successfulSyncs = successfulSyncs;
        this.failedSyncs = failedSyncs;
    }

    public Integer getTotalInstallations() {
        return totalInstallations;
    }

    public void setTotalInstallations(Integer totalInstallations) {
        this.totalInstallations = totalInstallations;
    }

    public Integer getTotalDiscrepancies() {
        return totalDiscrepancies;
    }

    public void setTotalDiscrepancies(Integer totalDiscrepancies) {
        this.totalDiscrepancies = totalDiscrepancies;
    }

    public Integer getSuccessfulSyncs() {
        return successfulSyncs;
    }

    public void setSuccessfulSyncs(Integer successfulSyncs) {
        this.successfulSyncs = successfulSyncs;
    }

    public List<String> getFailedSyncs() {
        return failedSyncs;
    }

    public void setFailedSyncs(List<String> failedSyncs) {
        this.failedSyncs = failedSyncs;
    }
}
