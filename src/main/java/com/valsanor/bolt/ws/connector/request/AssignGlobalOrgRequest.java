/*
 * Holds an organization token and a global organization token for an assignGlobalOrgToOrg call,
 * with the operation name and user key passed to BaseWsRequest.
 */
package com.valsanor.bolt.ws.connector.request;

public class AssignGlobalOrgRequest extends BaseWsRequest {

    private static final String ASSIGN_GLOBAL_ORG_TO_ORG = "assignGlobalOrgToOrg";

    //CHECKSTYLE:OFF
    private String orgToken;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private String globalOrgToken;
    //CHECKSTYLE:ON

    public AssignGlobalOrgRequest(final String userKey, final String orgToken, final String globalOrgToken) {
        // Both tokens are plain Strings, so swapping orgToken and globalOrgToken at the call site
        // would compile without complaint.
        super(ASSIGN_GLOBAL_ORG_TO_ORG, userKey);
        this.orgToken = orgToken;
        this.globalOrgToken = globalOrgToken;
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public void setOrgToken(final String orgToken) {
        this.orgToken = orgToken;
    }

    public String getGlobalOrgToken() {
        return this.globalOrgToken;
    }

    public void setGlobalOrgToken(final String globalOrgToken) {
        this.globalOrgToken = globalOrgToken;
    }
}
