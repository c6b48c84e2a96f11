/*
 * Login request holding four credential strings set once in the constructor; its getters are the
 * only way the values leave the object, while method, path and response type come from the
 * overrides.
 */
package com.lorlerix.jsdk.api.model.API2.request.login;

import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseSingleRequest;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.login.MendSessionDto;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import static com.lorlerix.jsdk.api.model.API2.request.common.Api2Paths.LOGIN;

/**
 * POST /api/v2.0/login; the body carries the fields below, null ones included.
 */
public class MendLoginRequest extends Api2BaseSingleRequest<MendSessionDto> {

    private String email;
    private String password;
    private String orgToken;
    private String userKey;

    /**
     * Arguments are stored as given, without checks; there are no setters, so the values cannot
     * change after construction.
     */
    public MendLoginRequest(String email, String password, String orgToken, String userKey) {
        this.email = email;
        this.password = password;
        this.orgToken = orgToken;
        this.userKey = userKey;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return LOGIN;
    }

    @Override
    public ParameterizedTypeReference<Api2ResponseWrapper<MendSessionDto>> getResponseType() {
        // Each call makes a new anonymous subclass, which captures the full generic type that a
        // plain class literal would lose to erasure.
        return new ParameterizedTypeReference<Api2ResponseWrapper<MendSessionDto>>() {
        };
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getOrgToken() {
        return orgToken;
    }

    public String getUserKey() {
        return userKey;
    }
}
