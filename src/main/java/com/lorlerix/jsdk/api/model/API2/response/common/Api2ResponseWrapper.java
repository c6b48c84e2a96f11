package com.lorlerix.jsdk.api.model.API2.response.common;

/**
 * The API 2.0 answer envelope {retVal, additionalData, generalErrorCode, generalErrorMsg,
 * supportToken}. The members are those of the bolt API 2.0 wrapper, so the two callers share one
 * envelope.
 */
public class Api2ResponseWrapper<T> extends com.valsanor.bolt.api.v2.connector.utils.Api2ResponseWrapper<T> {
}
