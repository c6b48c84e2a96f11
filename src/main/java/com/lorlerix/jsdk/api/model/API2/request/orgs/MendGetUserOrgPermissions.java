/*
 * Describes a GET call for the permissions a user holds in one organization; the token goes into
 * the URL path rather than a body, and the reply is read as a wrapped MendUserPermissionsDto.
 */
package com.lorlerix.jsdk.api.model.API2.request.orgs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseSingleRequest;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.user.MendUserPermissionsDto;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class MendGetUserOrgPermissions extends Api2BaseSingleRequest<MendUserPermissionsDto> {

    /**
     * Jackson treats this field, its getter and its setter as one property, so the ignore here
     * keeps the token out of any serialized body.
     */
    @JsonIgnore
    private String orgToken;

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getPath() {
        return String.format("/api/v2.0/orgs/%s/permissions", this.orgToken);
    }

    @Override
    public ParameterizedTypeReference<Api2ResponseWrapper<MendUserPermissionsDto>> getResponseType() {
        return new ParameterizedTypeReference<Api2ResponseWrapper<MendUserPermissionsDto>>() {
        };
    }

    public String getOrgToken() {
        return orgToken;
    }

    @JsonIgnore
    public void setOrgToken(String orgToken) {
        this.orgToken = orgToken;
    }

    public MendGetUserOrgPermissions(String orgToken) {
        this.orgToken = orgToken;
    }

}
