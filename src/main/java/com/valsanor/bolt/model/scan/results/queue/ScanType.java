/*
 * Scan kinds used by ScanFailedMsg; value() returns a string equal to each constant's name.
 */
package com.valsanor.bolt.model.scan.results.queue;

public enum ScanType {
    OTHER("OTHER"),
    SAST("SAST"),
    SCA("SCA");

    private final String value;

    ScanType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
