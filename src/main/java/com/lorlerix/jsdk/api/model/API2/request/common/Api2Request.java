/*
 * Holds no state; subclasses supply method and path and may override the empty query string, and
 * the @JsonIgnore marks keep these three out of the serialized body.
 */
package com.lorlerix.jsdk.api.model.API2.request.common;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.springframework.http.HttpMethod;

/**
 * Base of every API 2.0 request: the request object itself is the JSON body, and it names its own
 * method, path and query string (none of which are part of the body). It is also the request type
 * that the bolt API 2.0 caller sends, so requests serve both callers.
 */
public abstract class Api2Request extends com.valsanor.bolt.api.v2.connector.request.Api2Request {

    /**
     * Every subclass shown returns a constant here, so a request's method never changes.
     */
    @JsonIgnore
    public abstract HttpMethod getMethod();

    /**
     * Path below the API host, starting with "/", e.g. "/api/v2.0/login".
     */
    @JsonIgnore
    public abstract String getPath();

    /**
     * Appended verbatim after the path: "" or a string starting with "?".
     */
    @JsonIgnore
    public String getQueryString() {
        return "";
    }
}
