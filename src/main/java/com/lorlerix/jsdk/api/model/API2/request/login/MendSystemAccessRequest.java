/*
 * Describes a GET request to an internal endpoint for system access within one organization,
 * returning session details in the API 2 response wrapper. The organization identifier only fills
 * the path.
 */
package com.lorlerix.jsdk.api.model.API2.request.login;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseSingleRequest;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.login.MendSessionDto;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class MendSystemAccessRequest extends Api2BaseSingleRequest<MendSessionDto> {
    /**
     * Mend systemAccess
     */
    @JsonIgnore
    private String domainUuid;

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getPath() {
        // An identifier of x yields /api/v2.0/internal/orgs/x/systemAccess; a null identifier
        // becomes the text null.
        return String.format("/api/v2.0/internal/orgs/%s/systemAccess", domainUuid);
    }

    @Override
    public ParameterizedTypeReference<Api2ResponseWrapper<MendSessionDto>> getResponseType() {
        // The diamond on the anonymous class is inferred from the return type, which keeps the
        // generic type for deserialization.
        return new ParameterizedTypeReference<>() {
        };
    }

    public String getDomainUuid() {
        return domainUuid;
    }

    @JsonIgnore
    public void setDomainUuid(String domainUuid) {
        this.domainUuid = domainUuid;
    }

    public MendSystemAccessRequest(String domainUuid) {
        this.domainUuid = domainUuid;
    }
}
