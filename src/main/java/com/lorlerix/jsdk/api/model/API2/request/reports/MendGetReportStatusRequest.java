/*
 * Describes a GET that reads the current state of one report in an organization. It returns the
 * same MendReportExportProcessDto type that the SAST report creation request yields, so the
 * returned status can be tested with MendReportProcessStatus.isTerminal and isFailed.
 */
package com.lorlerix.jsdk.api.model.API2.request.reports;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseSingleRequest;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.reports.MendReportExportProcessDto;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class MendGetReportStatusRequest extends Api2BaseSingleRequest<MendReportExportProcessDto> {

    /**
     * Both identifiers are path-only; the ignore annotations keep them out of any serialized body.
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
        // orgUuid o1 and reportUuid r1 give /api/v2.0/orgs/o1/reports/r1; swapping the constructor
        // arguments would put each identifier in the other's slot.
        return String.format("/api/v2.0/orgs/%s/reports/%s", this.orgUuid, this.reportUuid);
    }

    @Override
    public ParameterizedTypeReference<Api2ResponseWrapper<MendReportExportProcessDto>> getResponseType() {
        return new ParameterizedTypeReference<Api2ResponseWrapper<MendReportExportProcessDto>>() {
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

    public MendGetReportStatusRequest(String orgUuid, String reportUuid) {
        this.orgUuid = orgUuid;
        this.reportUuid = reportUuid;
    }
}
