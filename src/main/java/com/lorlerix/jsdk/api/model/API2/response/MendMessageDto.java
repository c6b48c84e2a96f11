/*
 * Carries the single message string of a reply; the field has no default, so an answer without a
 * message leaves getMessage() null.
 */
package com.lorlerix.jsdk.api.model.API2.response;

import com.lorlerix.jsdk.api.model.API2.response.common.Api2BaseResponseDto;

/**
 * retVal of calls that answer with a message only.
 */
public class MendMessageDto extends Api2BaseResponseDto {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
