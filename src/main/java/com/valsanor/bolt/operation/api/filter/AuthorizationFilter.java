/*
 * Servlet filter that takes the ctxId header as the log context for each request. It passes the
 * request on wrapped in AppRequestWrapper, so resources read that context as the principal name.
 * The filter never rejects a request: every call reaches the chain.
 */
package com.valsanor.bolt.operation.api.filter;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.utils.StringUtils;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

public class AuthorizationFilter implements Filter {
    private static final String HEADER_TOKEN_KEY = "apitoken";
    private static final String HEADER_AUTHORIZATION_KEY = "indexAccessKey";
    private static final String SYNCHRONISATION_CONTACTS = "synCtx";
    private Logger logger;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        ScmLogContext logCtx = new ScmLogContext();
        // Get the HTTP request
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String syncCtx = request.getHeader("ctxId");
        // A missing or blank ctxId keeps whatever context the new ScmLogContext already holds; a
        // header of "abc" makes "abc" both the log context and the principal name.
        logCtx.setLogContext(!(StringUtils.isNotBlank(syncCtx)) ? logCtx.getLogContext() : syncCtx);

        // Now pass the request along to the chain!  Note we don't actually use the response for anything, just for signature
        filterChain.doFilter(new AppRequestWrapper(logCtx.getLogContext(), request), servletResponse);
    }

    @Override
    public void destroy() {

    }
}
