/*
 * Enumerates the accepted event-type names, each constant holding the exact lowercase string that
 * isExist matches against. The static block copies every constant's string into a set when the
 * class initializes, and isExist does an exact, case-sensitive lookup, so "push" is accepted while
 * "Push" and null return false.
 */
package com.valsanor.bolt.webhook;

import java.util.HashSet;
import java.util.Set;

public enum GhWebHookEventTypes {
    CHECK_RUN("check_run"),
    CHECK_SUITE("check_suite"),
    COMMIT_COMMENT("commit_comment"),
    CREATE("create"),
    DELETE("delete"),
    DEPLOYMENT("deployment"),
    DEPLOYMENT_STATUS("deployment_status"),
    FORK("fork"),
    GITHUB_APP_AUTHORIZATION("github_app_authorization"),
    GOLLUM("gollum"),
    INSTALLATION("installation"),
    INSTALLATION_REPOSITORIES("installation_repositories"),
    ISSUE_COMMENT("issue_comment"),
    ISSUES("issues"),
    LABEL("label"),
    MARKETPLACE_PURCHASE("marketplace_purchase"),
    MEMBER("member"),
    MEMBERSHIP("membership"),
    MILESTONE("milestone"),
    ORGANIZATION("organization"),
    ORG_BLOCK("org_block"),
    PAGE_BUILD("page_build"),
    PROJECT_CARD("project_card"),
    PROJECT_COLUMN("project_column"),
    PROJECT("project"),
    PUBLIC("public"),
    PULL_REQUEST_REVIEW_COMMENT("pull_request_review_comment"),
    PULL_REQUEST_REVIEW("pull_request_review"),
    PULL_REQUEST("pull_request"),
    PUSH("push"),
    REPOSITORY("repository"),
    REPOSITORY_VULNERABILITY_ALERT("repository_vulnerability_alert"),
    RELEASE("release"),
    STATUS("status"),
    TEAM("team"),
    TEAM_ADD("team_add"),
    WATCH("watch"),
    CUSTOM_PROPERTY_VALUES("custom_property_values"),
    CUSTOM_PROPERTY("custom_property");


    private String eventType;
    private final static Set<String> CONSTANTS;

    static {
        CONSTANTS = new HashSet<>();
        for (GhWebHookEventTypes c : values()) {
            CONSTANTS.add(c.eventType);
        }
    }

    GhWebHookEventTypes(String type) {
        this.eventType = type;
    }

    public String value() {
        return eventType;
    }


    public static boolean isExist(String hookEventType) {
        return CONSTANTS.contains(hookEventType);
    }

}
