/*
 * Maps webhook event type strings to constants: a static block fills a lookup map from each
 * constant's value when the class loads, and getType reads it.
 */
package com.valsanor.bolt.azdo.connector.impl;

import java.util.HashMap;
import java.util.Map;

public enum AzdoWebhookType {
    PUSH("git.push"),
    PULL_REQUEST_CREATED("git.pullrequest.created"),
    PULL_REQUEST_UPDATED("git.pullrequest.updated"),
    WORK_ITEM_CREATED("workitem.created"),
    WORK_ITEM_UPDATED("workitem.updated");

    private static final Map<String, AzdoWebhookType> CONSTANTS = new HashMap<>();

    static {
        for (AzdoWebhookType c : values()) {
            CONSTANTS.put(c.getValue(), c);
        }
    }

    private final String value;

    public String getValue() {
        return value;
    }

    AzdoWebhookType(String value) {
        this.value = value;
    }

    /**
     * Returns null for null, empty or unknown input, so callers must handle null; matching is
     * exact, so git.push gives PUSH but Git.Push gives null.
     */
    public static AzdoWebhookType getType(String value) {
        if (value != null && !value.isEmpty()) {
            AzdoWebhookType constant = CONSTANTS.get(value);
            return constant;
        }

        return null;
    }
}
