/*
 * Named phases, each holding a string identical to its constant name, so value() and name() return
 * the same text.
 */
package com.valsanor.bolt.model.scan.results.queue;

public enum ScmPhase {
    OTHER("OTHER"),
    CLONING("CLONING"),
    PRIVATE_REGISTRIES("PRIVATE_REGISTRIES"),
    APPLICATION_REQUESTS("APPLICATION_REQUESTS"),
    SCANNING("SCANNING");

    private final String value;

    ScmPhase(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
