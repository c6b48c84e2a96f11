/*
 * Builds the organization entitlements request from an access token, a domain name and a client
 * org token. Lombok's @Data generates getters, setters, equals, hashCode and toString for the two
 * instance fields.
 */
package com.valsanor.bolt.ws.connector.request;

import lombok.Data;

@Data
public class GetOrganizationEntitlementsRequest extends BaseWsRequest {
    private static final String REQUEST_TYPE = "getOrganizationEntitlements";
    private String domainName;
    private String clientOrgToken;

    public GetOrganizationEntitlementsRequest(String accessToken, String domainName, String clientOrgToken) {
        super(REQUEST_TYPE, accessToken);
        this.domainName = domainName;
        this.clientOrgToken = clientOrgToken;
    }
}
