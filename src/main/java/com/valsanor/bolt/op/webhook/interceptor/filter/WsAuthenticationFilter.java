/*
 * Servlet filter that authenticates each request by computing an HMAC of the raw query string with
 * the configured secret. It compares the result, ignoring case and in constant time, against the
 * ws-auth header. Matching requests continue down the chain. A mismatch gets 401, and any
 * exception during the check gets 500; in both cases the chain is not continued.
 */
package com.valsanor.bolt.op.webhook.interceptor.filter;

import com.valsanor.common.logger.Logger;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.StringUtils;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class WsAuthenticationFilter implements Filter {
    private String wsApiSecret;
    private Logger logger;

    public WsAuthenticationFilter(String wsApiSecret, Logger logger) {
        this.wsApiSecret = wsApiSecret;
        this.logger = logger;
    }

    /**
     * Nothing to set up, because the secret and logger arrive through the constructor.
     */
    @Override
    public void init(FilterConfig fConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        String queryString = req.getQueryString();
        String authHeader = req.getHeader("ws-auth");
        try {
            // Only the query string is signed, not the path or body, so two requests with the same
            // query string carry the same expected header.
            String calculatedHmac = ChecksumCalculator.calculateRFC2104HMAC(queryString, wsApiSecret);
            boolean isPayloadAuthenticated = StringUtils.equalsIgnoreCaseInConstantTime(calculatedHmac, authHeader);
            if (!isPayloadAuthenticated) {
                logger.error("Failed to authenticate API call from Remediate. Query string: " + queryString);
                res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } else {
                chain.doFilter(request, response);
            }

        } catch (Exception ex) {
            // The try also wraps chain.doFilter, so an exception from later filters or the
            // resource is logged here as an HMAC failure and answered with 500.
            logger.error("Unable to calculate Hmac for Remediate payload ", ex);
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }


    @Override
    public void destroy() {

    }
}
