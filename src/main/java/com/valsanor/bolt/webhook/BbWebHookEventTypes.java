/*
 * Lists the webhook event kinds this server handles, each holding the header text that identifies
 * it.
 */
package com.valsanor.bolt.webhook;

/**
 * Values of the X-Event-Key header that Bitbucket Server and the scanning-service plugin send.
 * REPO_PUSH is Bitbucket Server's own push key; the others are the plugin's events.
 */
public enum BbWebHookEventTypes {
    REPO_PUSH("repo:refs_changed"),
    INSTALLATION_REPOSITORIES("installation_repositories"),
    UNINSTALL_PLUGIN("uninstall_plugin"),
    ISSUE_CREATED("issue_created");

    private final String eventType;

    BbWebHookEventTypes(String type) {
        this.eventType = type;
    }

    /**
     * Returns the raw header text, such as "repo:refs_changed" for REPO_PUSH; comparing it with
     * the received header is left to the caller.
     */
    public String value() {
        return eventType;
    }
}
