/*
 * Wraps a request so that getUserPrincipal reports the given token as the principal name; with a
 * null token it falls back to the wrapped request's own principal.
 */
package com.valsanor.bolt.azdo.operation.api.filter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.security.Principal;

public class AppRequestWrapper extends HttpServletRequestWrapper {
    private String syncCtx;
    private HttpServletRequest realRequest;

    public AppRequestWrapper(String token, HttpServletRequest request) {
        super(request);
        syncCtx = token;
        realRequest = request;
    }

    @Override
    public Principal getUserPrincipal() {
        if (syncCtx == null) {
            return realRequest.getUserPrincipal();
        }

        // Builds a new principal on each call; only getName is overridden.
        return new Principal() {
            @Override
            public String getName() {
                return syncCtx;
            }
        };
    }
}
