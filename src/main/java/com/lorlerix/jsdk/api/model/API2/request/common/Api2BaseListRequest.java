/*
 * Adds paging to a request: setPage stores a number that getQueryString turns into the query
 * suffix, while @JsonIgnore keeps the number out of the body.
 */
package com.lorlerix.jsdk.api.model.API2.request.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;

/**
 * A request whose answer carries a page of R in retVal. The page number goes in the query string.
 */
public abstract class Api2BaseListRequest<R> extends Api2Request {

    @JsonIgnore
    private Integer page;

    @JsonIgnore
    public abstract ParameterizedTypeReference<Api2ResponseWrapper<List<R>>> getResponseType();

    /**
     * "?page=N" once a page is set, else "".
     */
    @Override
    @JsonIgnore
    public String getQueryString() {
        // There is no range check, so setPage(0) gives "?page=0", and setPage(null) goes back to
        // "".
        return page == null ? "" : "?page=" + page;
    }

    @JsonIgnore
    public void setPage(Integer page) {
        this.page = page;
    }
}
