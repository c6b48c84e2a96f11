/*
 * Carries the inputs of an addOrganizationPolicy call: the organization token and the Policy to
 * add, with the operation name and user key handed to the BaseWsRequest constructor.
 */
package com.valsanor.bolt.ws.connector.request;

import com.valsanor.bolt.model.ws.policies.Policy;

public class AddOrganizationPolicyRequest extends BaseWsRequest {

    private static final String ADD_ORGANIZATION_POLICY = "addOrganizationPolicy";

    //CHECKSTYLE:OFF
    private String orgToken;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private Policy policy;
    //CHECKSTYLE:ON

    public AddOrganizationPolicyRequest(final String userKey, final String orgToken, final Policy policy) {
        // The operation name must reach the superclass before the fields are set; both values are
        // stored as given, with no null check, and the setters can replace them later.
        super(ADD_ORGANIZATION_POLICY, userKey);
        this.orgToken = orgToken;
        this.policy = policy;
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public void setOrgToken(final String orgToken) {
        this.orgToken = orgToken;
    }

    public Policy getPolicy() {
        return this.policy;
    }

    public void setPolicy(final Policy policy) {
        this.policy = policy;
    }
}
