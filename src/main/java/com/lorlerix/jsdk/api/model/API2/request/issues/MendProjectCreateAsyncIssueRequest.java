/*
 * Describes a POST request that asks the API to generate issues for one project asynchronously,
 * with a message returned inside the common API 2 response wrapper. The project token only fills
 * the URL path, so the issue data is the one field left for the JSON body.
 */
package com.lorlerix.jsdk.api.model.API2.request.issues;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseSingleRequest;
import com.lorlerix.jsdk.api.model.API2.response.MendMessageDto;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class MendProjectCreateAsyncIssueRequest extends Api2BaseSingleRequest<MendMessageDto> {

    /**
     * The field and its setter are both marked to be ignored by Jackson, so the token never
     * appears in the serialized body.
     */
    @JsonIgnore
    private String projectToken;
    private String issueData;


    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        // A token of abc yields /api/v2.0/projects/abc/issues/generateAsync; a null token is
        // formatted as the text null.
        return String.format("/api/v2.0/projects/%s/issues/generateAsync", projectToken);
    }

    @Override
    public ParameterizedTypeReference<Api2ResponseWrapper<MendMessageDto>>
    getResponseType() {
        return new ParameterizedTypeReference<Api2ResponseWrapper<MendMessageDto>>() {
        };
    }

    public String getProjectToken() {
        return projectToken;
    }

    public String getIssueData() {
        return issueData;
    }

    @JsonIgnore
    public void setProjectToken(String projectToken) {
        this.projectToken = projectToken;
    }

    public void setIssueData(String issueData) {
        this.issueData = issueData;
    }

    public MendProjectCreateAsyncIssueRequest(String projectToken, String issueData) {
        this.projectToken = projectToken;
        this.issueData = issueData;
    }
}
