/*
 * Holds migration options, which default to the inheritance change type with pull requests and
 * scans turned on.
 */
package com.valsanor.bolt.model.settings.migration;

public class MigrationMode {

    private String changeType = MigrationChangeType.INHERITANCE.getValue();
    private Boolean openPR = true;
    private Boolean openMR = true;
    private Boolean triggerScan = true;

    public MigrationMode() {
    }

    public MigrationChangeType getChangeType() {
        return MigrationChangeType.getType(this.changeType);
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    /**
     * A null flag counts as true, and both flags must allow it: openPR true with openMR false
     * gives false.
     */
    public boolean getOpenPR() {
        return (openPR == null || openPR) && (openMR == null || openMR);
    }

    public void setOpenPR(boolean openPR) {
        this.openPR = openPR;
    }

    /**
     * A null flag reads as true.
     */
    public boolean getTriggerScan() {
        return triggerScan == null || triggerScan;
    }
}
