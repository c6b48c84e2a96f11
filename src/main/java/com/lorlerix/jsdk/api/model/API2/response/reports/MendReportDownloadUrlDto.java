/*
 * Holds the single downloadUrl string of the answer.
 */
package com.lorlerix.jsdk.api.model.API2.response.reports;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2BaseResponseDto;

/**
 * retVal of the report download-url call: where the finished report can be fetched.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MendReportDownloadUrlDto extends Api2BaseResponseDto {

    /**
     * Because the class sets ignoreUnknown, other members in the answer are dropped instead of
     * failing deserialization.
     */
    private String downloadUrl;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
