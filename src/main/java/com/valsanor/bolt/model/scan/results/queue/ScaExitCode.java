/*
 * Named integer codes; PARTIAL_SCAN carries 4, which value() returns.
 */
package com.valsanor.bolt.model.scan.results.queue;

public enum ScaExitCode {
    PARTIAL_SCAN(4);

    private final int value;

    ScaExitCode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
