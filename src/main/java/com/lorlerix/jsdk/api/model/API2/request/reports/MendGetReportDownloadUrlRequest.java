/*
 * Describes a GET that fetches a download URL for a report in an organization. Both identifiers
 * are set by the constructor, may be replaced by setters before sending, and go only into the URL
 * path.
 */
package com.lorlerix.jsdk.api.model.API2.request.reports;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseSingleRequest;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.reports.MendReportDownloadUrlDto;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class MendGetReportDownloadUrlRequest extends Api2BaseSingleRequest<MendReportDownloadUrlDto> {

    /**
     * Ignored for JSON so neither identifier appears in a request body.
     */
    @JsonIgnore
    private String orgUuid;
    @JsonIgnore
    private String reportUuid;

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getPath() {
        // Order matters: the organization fills the first slot and the report the second, so
        // orgUuid o1 and reportUuid r1 give /api/v2.0/orgs/o1/reports/download-url/r1.
        return String.format("/api/v2.0/orgs/%s/reports/download-url/%s", this.orgUuid, this.reportUuid);
    }

    @Override
    public ParameterizedTypeReference<Api2ResponseWrapper<MendReportDownloadUrlDto>> getResponseType() {
        return new ParameterizedTypeReference<Api2ResponseWrapper<MendReportDownloadUrlDto>>() {
        };
    }

    public String getOrgUuid() {
        return orgUuid;
    }

    public String getReportUuid() {
        return reportUuid;
    }

    @JsonIgnore
    public void setOrgUuid(String orgUuid) {
        this.orgUuid = orgUuid;
    }

    @JsonIgnore
    public void setReportUuid(String reportUuid) {
        this.reportUuid = reportUuid;
    }

    public MendGetReportDownloadUrlRequest(String orgUuid, String reportUuid) {
        this.orgUuid = orgUuid;
        this.reportUuid = reportUuid;
    }
}
