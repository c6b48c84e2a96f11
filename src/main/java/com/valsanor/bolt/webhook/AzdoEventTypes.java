/*
 * Lists three accepted event-type strings; isExist reports whether an incoming name exactly and
 * case-sensitively matches one of them, and a null name returns false.
 */
package com.valsanor.bolt.webhook;

import java.util.HashSet;
import java.util.Set;

public enum AzdoEventTypes {

    WEBHOOK("webhook"),
    INSTALLATION("installation"),
    DELETE("delete");

    private String eventType;
    private final static Set<String> CONSTANTS;

    static {
        CONSTANTS = new HashSet<>();
        for (AzdoEventTypes c : values()) {
            CONSTANTS.add(c.eventType);
        }
    }

    AzdoEventTypes(String type) {
        this.eventType = type;
    }

    public String value() {
        return eventType;
    }

    public static boolean isExist(String hookEventType) {
        return CONSTANTS.contains(hookEventType);
    }
}
