/*
 * Holds the organization token for a getOrganizationCapabilities call; Lombok's @Data generates
 * the accessors, equals, hashCode and toString, which by default leave out the superclass fields.
 */
package com.valsanor.bolt.ws.connector.request;

import lombok.Data;

@Data
public class GetOrganizationCapabilitiesRequest extends BaseWsRequest {
    private static final String REQUEST_TYPE = "getOrganizationCapabilities";

    //CHECKSTYLE:OFF
    private String orgToken;
    //CHECKSTYLE:ON

    public GetOrganizationCapabilitiesRequest(final String orgToken, final String userKey) {
        // The arguments come as orgToken then userKey, the reverse of the other requests, and both
        // are Strings, so a swap would compile.
        super(REQUEST_TYPE, userKey);
        this.orgToken = orgToken;
    }
}
