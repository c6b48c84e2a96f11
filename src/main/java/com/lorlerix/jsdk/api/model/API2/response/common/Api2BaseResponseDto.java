package com.lorlerix.jsdk.api.model.API2.response.common;

/**
 * Base of every object an API 2.0 answer carries in retVal.
 */
public abstract class Api2BaseResponseDto {
}
