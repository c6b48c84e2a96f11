/*
 * Wraps an HTTP request so that getUserPrincipal reports a supplied string as the principal's
 * name. When that string is null, it falls back to the wrapped request's own principal.
 * AuthorizationFilter uses it to carry a log-context id with each request.
 */
package com.valsanor.bolt.bbc.operation.api.filter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.security.Principal;

public class AppRequestWrapper extends HttpServletRequestWrapper {

    private String syncCtx;
    private HttpServletRequest realRequest;

    public AppRequestWrapper(String token, HttpServletRequest request) {
        super(request);
        this.syncCtx = token;
        this.realRequest = request;
    }



    /**
     * A null context means nothing was supplied, so the container's principal (possibly null) is
     * returned unchanged.
     */
    public Principal getUserPrincipal() {
        if (syncCtx == null) {
            return realRequest.getUserPrincipal();
        }
        // make an anonymous implementation to just return our user
        return new Principal() {
            @Override
            public String getName() {
                return syncCtx;
            }
        };
    }

}
