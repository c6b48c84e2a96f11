/*
 * Describes a GET that reads the calling user's own profile within one organization, with the org
 * token filled into the users/self template. The reply is decoded as a wrapped enriched user DTO,
 * and the request carries no other data.
 */
package com.lorlerix.jsdk.api.model.API2.request.orgs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseSingleRequest;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.user.MendEnrichedUserInfoDto;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import static com.lorlerix.jsdk.api.model.API2.request.common.Api2Paths.USER_SELF;

public class MendGetSelfInfo extends Api2BaseSingleRequest<MendEnrichedUserInfoDto> {
    /**
     * Ignored by Jackson together with its setter; its only use is to fill the path.
     */
    @JsonIgnore
    private String orgToken;

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getPath() {
        // For org "o1" this yields "/api/v2.0/orgs/o1/users/self"; a null token becomes the text
        // "null".
        return String.format(USER_SELF, orgToken);
    }

    @Override
    public ParameterizedTypeReference<Api2ResponseWrapper<MendEnrichedUserInfoDto>> getResponseType() {
        return new ParameterizedTypeReference<Api2ResponseWrapper<MendEnrichedUserInfoDto>>() {};
    }

    public String getOrgToken() {
        return orgToken;
    }

    @JsonIgnore
    public void setOrgToken(String orgToken) {
        this.orgToken = orgToken;
    }

    public MendGetSelfInfo(String orgToken) {
        this.orgToken = orgToken;
    }
}
