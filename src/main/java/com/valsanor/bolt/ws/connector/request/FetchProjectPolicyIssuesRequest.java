/*
 * Holds a project token and an optional policy action type for a fetchProjectPolicyIssues call;
 * the two-argument constructor leaves the action type null.
 */
package com.valsanor.bolt.ws.connector.request;

public class FetchProjectPolicyIssuesRequest extends BaseWsRequest {

    private static final String FETCH_PROJECT_POLICY_ISSUES = "fetchProjectPolicyIssues";

    //CHECKSTYLE:OFF
    private String policyActionType;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private String projectToken;
    //CHECKSTYLE:ON

    public FetchProjectPolicyIssuesRequest(final String userKey, final String projectToken) {
        // Delegates with null for policyActionType, so a caller that wants all issues passes only
        // the user key and project token.
        this(userKey, null, projectToken);
    }

    /**
     * Parameter order is userKey, policyActionType, projectToken, so the action type sits in the
     * middle; all are Strings, so a swap compiles.
     */
    public FetchProjectPolicyIssuesRequest(final String userKey, final String policyActionType, final String projectToken) {
        super(FETCH_PROJECT_POLICY_ISSUES, userKey);
        this.projectToken = projectToken;
        this.policyActionType = policyActionType;
    }

    public String getPolicyActionType() {
        return this.policyActionType;
    }

    public void setPolicyActionType(final String policyActionType) {
        this.policyActionType = policyActionType;
    }

    public String getProjectToken() {
        return this.projectToken;
    }

    public void setProjectToken(final String projectToken) {
        this.projectToken = projectToken;
    }
}
