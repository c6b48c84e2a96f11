/*
 * Maps job name strings to enum constants and back, with a case-insensitive lookup that falls back
 * to OTHER.
 */
package com.valsanor.bolt.model.scheduler;

import java.util.HashMap;
import java.util.Map;

public enum JobType {
    OTHER("other"), AZDO_INTEGRATION_SYNC("AzdoIntegrationSync"), AZDO_INSTALLATION_SYNC("AzdoInstallationSync"),
    AZDO_REMEDIATE_JOB("AzdoRemediateJob"), AZDO_REMOVE_PAT("AzdoRemovePAT"),
    AZDO_OAUTH_KEEP_ALIVE("AzdoOauthKeepAlive"), GH_REMEDIATE_JOB("GhRemediateJob"), GLS_REMEDIATE_JOB("GlsRemediateJob"), BB_REMEDIATE_JOB("BbRemediateJob"),
    BBC_REMEDIATE_JOB("BbcRemediateJob");

    private final String value;


    private static final Map<String, JobType> CONSTANTS = new HashMap<>();

    static {
        for (JobType c : values()) {
            // Keys are upper-cased so that "azdoremovepat" and "AzdoRemovePAT" both find
            // AZDO_REMOVE_PAT; two values differing only in case would overwrite each other here.
            CONSTANTS.put(c.getValue().toUpperCase(), c);
        }
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Returns the configured string rather than the constant name, so the output is text that
        // getType accepts.
        return this.value;
    }

    /**
     * Never returns null: null, empty or unknown text such as "gh-job" all give OTHER.
     */
    public static JobType getType(final String value) {
        if (value != null && !value.isEmpty()) {
            final JobType constant = CONSTANTS.get(value.toUpperCase());
            if (constant != null) {
                return constant;
            }
        }
        return OTHER;
    }


    JobType(String value) {
        this.value = value;
    }
}
