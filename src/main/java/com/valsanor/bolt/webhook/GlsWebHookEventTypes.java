/*
 * Holds the accepted event-type names, spaced and title-cased, plus a set of them built at class
 * initialization for isExist. Matching uses the string and not the constant name: COMMENT_HOOK
 * accepts "Note Hook", so "Comment Hook" returns false.
 */
package com.valsanor.bolt.webhook;

import java.util.HashSet;
import java.util.Set;

public enum GlsWebHookEventTypes {
    SYSTEM_HOOKS("System Hook"),
    PUSH_HOOK("Push Hook"),
    MEMBER_HOOK("Member Hook"),
    PROJECT_HOOK("Project Hook"),
    MERGE_REQUEST_HOOK("Merge Request Hook"),
    COMMENT_HOOK("Note Hook"),
    ISSUE_HOOK("Issue Hook"),
    CONFIDENTIAL_ISSUE_HOOK("Confidential Issue Hook");

    private String eventType;
    private final static Set<String> CONSTANTS;

    static {
        CONSTANTS = new HashSet<String>();
        for (GlsWebHookEventTypes c : values()) {
            CONSTANTS.add(c.eventType);
        }
    }

    private GlsWebHookEventTypes(String type) {
        this.eventType = type;
    }

    public String value() {
        return eventType;
    }

    public static boolean isExist(String hookEventType) {
        return CONSTANTS.contains(hookEventType);
    }
}
