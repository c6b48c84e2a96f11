/*
 * Carrier of one HTTP call's result. The constructors fix the status, the body and, optionally,
 * the headers and timing. The error body and the next-page link are set afterwards through their
 * setters.
 */
package com.valsanor.common.http;

import java.util.List;
import java.util.Map;

/**
 * The answer of one HTTP call: status code (as text), body, error body, headers, the "next page"
 * link header and the call time in milliseconds.
 */
public class HttpResponse {

    /**
     * Kept as text, e.g. "200", so callers compare strings, not numbers.
     */
    private String responseCode;
    private String responseBody;
    private String errorBody;
    private Map<String, List<String>> headers;
    private String linkHeader;
    /**
     * Stays 0 when the two-argument constructor is used, just as headers, errorBody and linkHeader
     * stay null until they are set.
     */
    private long responseTime;

    public HttpResponse(String responseCode, String responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public HttpResponse(String responseCode, String responseBody, Map<String, List<String>> headers, long responseTime) {
        this(responseCode, responseBody);
        this.headers = headers;
        this.responseTime = responseTime;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public void setErrorBody(String errorBody) {
        this.errorBody = errorBody;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getLinkHeader() {
        return linkHeader;
    }

    public void setLinkHeader(String linkHeader) {
        this.linkHeader = linkHeader;
    }

    public long getResponseTime() {
        return responseTime;
    }
}
