/*
 * Attaches a log context to each request: it takes the ctxId header when it is not blank,
 * otherwise keeps the value a fresh ScmLogContext starts with. It then passes the request on
 * wrapped in AppRequestWrapper, so downstream code reads that context as the principal name. It
 * never rejects a request.
 */
package com.valsanor.bolt.azdo.operation.api.filter;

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
    private final static String SYNCHRONISATION_CONTACTS = "synCtx";
    private Logger logger;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        ScmLogContext logCtx = new ScmLogContext();
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String syncCtx = request.getHeader("ctxId");
        // A missing or blank header leaves the default context in place, so a header of only
        // spaces counts as absent.
        logCtx.setLogContext(StringUtils.isNotBlank(syncCtx) ? syncCtx : logCtx.getLogContext());

        filterChain.doFilter(new AppRequestWrapper(logCtx.getLogContext(), request), servletResponse);
    }

    @Override
    public void destroy() {

    }
}
