/*
 * Rename request built from a project token and a new name: the token only shapes the path through
 * getPath, and the name alone forms the body.
 */
package com.lorlerix.jsdk.api.model.API2.request.projects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseSingleRequest;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.projects.MendProjectDto;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import static com.lorlerix.jsdk.api.model.API2.request.common.Api2Paths.PROJECT;

/**
 * PUT /api/v2.0/projects/{projectToken} with body {"name": ...}.
 */
public class MendRenameProjectRequest extends Api2BaseSingleRequest<MendProjectDto> {

    @JsonIgnore
    private String projectToken;
    private String name;

    public MendRenameProjectRequest(String projectToken, String name) {
        this.projectToken = projectToken;
        this.name = name;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public String getPath() {
        // The PROJECT pattern is filled with the token on every call; String.format inserts it as
        // given, with no encoding or check.
        return String.format(PROJECT, projectToken);
    }

    @Override
    public ParameterizedTypeReference<Api2ResponseWrapper<MendProjectDto>> getResponseType() {
        return new ParameterizedTypeReference<Api2ResponseWrapper<MendProjectDto>>() {
        };
    }

    public String getName() {
        return name;
    }
}
