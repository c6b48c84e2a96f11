/*
 * Subclasses return an anonymous ParameterizedTypeReference so that the wrapped R survives erasure
 * when the answer is read.
 */
package com.lorlerix.jsdk.api.model.API2.request.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;

import org.springframework.core.ParameterizedTypeReference;

/**
 * A request whose answer carries one R in retVal.
 */
public abstract class Api2BaseSingleRequest<R> extends Api2Request {

    @JsonIgnore
    public abstract ParameterizedTypeReference<Api2ResponseWrapper<R>> getResponseType();
}
