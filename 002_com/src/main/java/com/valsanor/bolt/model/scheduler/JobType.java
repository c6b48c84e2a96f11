/*
 * Maps job type strings to enum constants without regard to case, using a lookup table built once
 * when the class loads. Any string that is null, empty or not a known value resolves to OTHER.
 */
package com.valsanor.bolt.model.scheduler;

import java.util.HashMap;
import java.util.Map;

public enum JobType {
    OTHER("other"),
    AZDO_INTEGRATION_SYNC("AzdoIntegrationSync"),
    AZDO_INSTALLATION_SYNC("AzdoInstallationSync"),
    AZDO_REMEDIATE_JOB("AzdoRemediateJob"),
    AZDO_REMOVE_PAT("AzdoRemovePAT"),
    GH_REMEDIATE_JOB("GhRemediateJob"),
    GLS_REMEDIATE_JOB("GlsRemediateJob"),
    BB_REMEDIATE_JOB("BbRemediateJob"),
    BBC_REMEDIATE_JOB("BbcRemediateJob");

    private final String value;
    private static final Map<String, JobType> CONSTANTS = new HashMap<>();

    static {
        for (JobType c : values()) {
            // Keys are stored in upper case, and getType upper-cases its input as well, so
            // "azdoremovepat" and "AZDOREMOVEPAT" both find AZDO_REMOVE_PAT.
            CONSTANTS.put(c.getValue().toUpperCase(), c);
        }
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    public static JobType getType(String value) {
        if (value != null && !value.isEmpty()) {
            JobType constant = CONSTANTS.get(value.toUpperCase());
            if (constant != null) {
                return constant;
            }
        }
        // Callers never get null back; an unknown name such as "NightlyJob" becomes OTHER.
        return JobType.OTHER;
    }

    JobType(String value) {
        this.value = value;
    }
}
