/*
 * Names the kinds of SCM application, and maps an SCM type onto one of them.
 */
package com.valsanor.bolt.model.ws;

public enum ScmApplicationType {

    // Bolt
    LORLERIX_BOLT_FOR_GITHUB,

    LORLERIX_FOR_GITHUB_COM,
    LORLERIX_FOR_GITHUB_ENTERPRISE,
    LORLERIX_FOR_BITBUCKET,
    LORLERIX_FOR_BITBUCKET_CLOUD,
    LORLERIX_FOR_GITLAB_SERVER,
    LORLERIX_FOR_AZURE_REPOS;

    /**
     * GITHUB maps to the enterprise entry, not GITHUB_COM. BITBUCKET_CLOUD and OTHER fall to
     * default and give null. A null argument makes the switch throw NullPointerException.
     */
    public static ScmApplicationType fromScmType(ScmType scmType) {
        switch (scmType) {
            case BITBUCKET:
                return LORLERIX_FOR_BITBUCKET;
            case GITHUB:
                return LORLERIX_FOR_GITHUB_ENTERPRISE;
            case GITLAB_SERVER:
                return LORLERIX_FOR_GITLAB_SERVER;
            case AZURE_DEVOPS:
                return LORLERIX_FOR_AZURE_REPOS;
            default:
                return null;
        }
    }
}
