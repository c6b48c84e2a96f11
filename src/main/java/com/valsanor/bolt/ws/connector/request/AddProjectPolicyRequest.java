/*
 * Holds the inputs of an addProjectPolicy call, a project token and the Policy to attach, next to
 * the operation name and user key passed up to BaseWsRequest.
 */
package com.valsanor.bolt.ws.connector.request;

import com.valsanor.bolt.model.ws.policies.Policy;

public class AddProjectPolicyRequest extends BaseWsRequest {

    private static final String ADD_PROJECT_POLICY = "addProjectPolicy";

    private String projectToken;

    private Policy policy;

    public AddProjectPolicyRequest(final String userKey, final String projectToken, final Policy policy) {
        // Same shape as the organization-level policy request, but scoped by a project token;
        // neither value is checked here.
        super(ADD_PROJECT_POLICY, userKey);
        this.projectToken = projectToken;
        this.policy = policy;
    }

    public String getProjectToken() {
        return this.projectToken;
    }

    public void setProjectToken(final String projectToken) {
        this.projectToken = projectToken;
    }

    public Policy getPolicy() {
        return this.policy;
    }

    public void setPolicy(final Policy policy) {
        this.policy = policy;
    }
}
