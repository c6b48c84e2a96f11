/*
 * Describes a GET request that switches from one organization to another and reads back session
 * details in the API 2 response wrapper. Both identifiers go into the URL path and are ignored by
 * Jackson, so the request has no JSON fields of its own.
 */
package com.lorlerix.jsdk.api.model.API2.request.login;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseSingleRequest;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.login.MendSessionDto;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class MendChangeDomainRequest extends Api2BaseSingleRequest<MendSessionDto>{
    /**
     * Mend changeOrganization
     */
    @JsonIgnore
    private String currentDomainUuid;
    @JsonIgnore
    private String newDomainUuid;

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getPath() {
        // The current identifier comes first: current a and new b give
        // /api/v2.0/orgs/a/changeOrganization/b, and a null identifier becomes the text null.
        return String.format("/api/v2.0/orgs/%s/changeOrganization/%s", currentDomainUuid, newDomainUuid);
    }

    @Override
    public ParameterizedTypeReference<Api2ResponseWrapper<MendSessionDto>> getResponseType() {
        // The anonymous subclass keeps the full generic type available at run time, so the wrapper
        // and its session payload can be deserialized.
        return new ParameterizedTypeReference<>() {
        };
    }

    public String getCurrentDomainUuid() {
        return currentDomainUuid;
    }

    public String getNewDomainUuid() {
        return newDomainUuid;
    }

    @JsonIgnore
    public void setCurrentDomainUuid(String currentDomainUuid) {
        this.currentDomainUuid = currentDomainUuid;
    }

    @JsonIgnore
    public void setNewDomainUuid(String newDomainUuid) {
        this.newDomainUuid = newDomainUuid;
    }

    public MendChangeDomainRequest(String currentDomainUuid, String newDomainUuid) {
        this.currentDomainUuid = currentDomainUuid;
        this.newDomainUuid = newDomainUuid;
    }
}
