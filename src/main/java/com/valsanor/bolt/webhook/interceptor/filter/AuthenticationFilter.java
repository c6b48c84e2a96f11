/*
 * Lets a request through only when its ws-auth header matches an HMAC of the raw query string,
 * keyed with the secret given at construction. doFilter computes the HMAC with ChecksumCalculator
 * and compares it ignoring case in constant time. On a match it forwards to the chain; on a
 * mismatch it answers 401; if anything throws, it answers 500.
 */
package com.valsanor.bolt.webhook.interceptor.filter;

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

/**
 * Authenticates requests by comparing the "ws-auth" header with an HMAC of the query string.
 */
public class AuthenticationFilter implements Filter {
    private String wsApiSecret;
    private com.valsanor.common.logger.Logger logger;

    public AuthenticationFilter (String wsApiSecret, Logger logger) {
        this.wsApiSecret = wsApiSecret;
        this.logger = logger;
    }

    @Override
    public void init(FilterConfig fConfig) { }


    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse res = (HttpServletResponse)response;
        String queryString = req.getQueryString();
        String authHeader = req.getHeader("ws-auth");

        try {
            String calculatedHmac = ChecksumCalculator.calculateRFC2104HMAC(queryString, this.wsApiSecret);
            // The digest is compared ignoring letter case and in constant time; a missing header
            // reaches this call as null, since getHeader returns null for absent headers.
            boolean isPayloadAuthenticated = StringUtils.equalsIgnoreCaseInConstantTime(calculatedHmac, authHeader);
            if (!isPayloadAuthenticated) {
                logger.error("Failed to authenticate API call from Remediate. Query string: " + queryString + ", auth header: " + authHeader);
                res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } else {
                chain.doFilter(request, response);
            }
        } catch (Exception ex) {
            // chain.doFilter sits inside the try, so an exception thrown further down the chain is
            // also logged here and answered with 500.
            logger.error("Unable to calculate Hmac for Remediate payload ", ex);
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    public void destroy() { }

}
