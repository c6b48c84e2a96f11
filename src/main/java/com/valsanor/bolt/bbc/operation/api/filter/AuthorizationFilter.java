/*
 * Servlet filter that gives every request a log-context id and exposes that id as the request's
 * principal name. It uses the "ctxId" header when the header has text. Otherwise it keeps the
 * value a fresh ScmLogContext starts with. It then passes the request on, wrapped in
 * AppRequestWrapper. No request is stopped here, and init and destroy do nothing.
 */
package com.valsanor.bolt.bbc.operation.api.filter;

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
        // A new context per request, so ids never leak between requests.
        var logCtx = new ScmLogContext();
        var request = (HttpServletRequest) servletRequest;
        String syncCtx = request.getHeader("ctxId");
        // A missing or blank header, e.g. "   ", keeps the context's own current value; only a
        // header with text replaces it.
        logCtx.setLogContext(StringUtils.isNotBlank(syncCtx) ? syncCtx : logCtx.getLogContext());
        // Downstream code that reads the principal name gets this id instead of an authenticated
        // user.
        filterChain.doFilter(new AppRequestWrapper(logCtx.getLogContext(), request), servletResponse);
    }

    @Override
    public void destroy() {

    }

}
