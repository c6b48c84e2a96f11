/*
 * Maps each event constant to its string, several in the "repo:<action>" form, and keeps a set of
 * those strings for isExist. Lookup compares the whole string, so "repo:push" matches REPO_PUSH
 * while a bare "push" matches nothing.
 */
package com.valsanor.bolt.webhook;

import java.util.HashSet;
import java.util.Set;

public enum BbcWebHookEventTypes {
    OTHER("other"),
    INSTALL("install"),
    UNINSTALL("uninstall"),
    REPO_PUSH("repo:push"),

    REPO_DELETED("repo:deleted"),
    REPO_CREATED("repo:created");

    private String eventType;
    private final static Set<String> CONSTANTS;

    static {
        CONSTANTS = new HashSet<>();
        for (BbcWebHookEventTypes c : values()) {
            CONSTANTS.add(c.eventType);
        }
    }

    BbcWebHookEventTypes(String type) {
        this.eventType = type;
    }

    public String value() {
        return eventType;
    }


    public static boolean isExist(String hookEventType) {
        return CONSTANTS.contains(hookEventType);
    }

}
