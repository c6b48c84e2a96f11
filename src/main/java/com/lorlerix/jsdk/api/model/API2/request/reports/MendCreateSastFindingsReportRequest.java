/*
 * Builds a POST that asks the server to start a SAST findings report for one project. The
 * constructor fixes the project, which is written into the URL path and, as scopeUuid, into the
 * JSON body. The optional settings come from setters. Because of the non-null inclusion rule, any
 * setting left unset is dropped from the body. The reply is read as a MendReportExportProcessDto
 * wrapped in the common API 2 envelope.
 */
package com.lorlerix.jsdk.api.model.API2.request.reports;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseSingleRequest;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.reports.MendReportExportProcessDto;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class MendCreateSastFindingsReportRequest extends Api2BaseSingleRequest<MendReportExportProcessDto> {

    /**
     * Only used to build the path; the same value reaches the body through scopeUuid.
     */
    @JsonIgnore
    private final String projectUuid;
    private String name;
    private String format;
    private String scanDetailsType;
    private String reportLevel;
    private String company;
    private String description;
    private String reportType;
    /**
     * Always serialized, since it is never null, so every request scopes the report to a project;
     * for new MendCreateSastFindingsReportRequest("p1") the body holds scopeType project and
     * scopeUuid p1, plus whatever the setters filled in.
     */
    private final String scopeType = "project";
    private final String scopeUuid;
    /**
     * Boxed so that leaving it unset omits the key entirely, where a primitive false would always
     * be sent.
     */
    private Boolean sendEmailNotification;
    private Boolean excludeInactiveProjects;

    public MendCreateSastFindingsReportRequest(String projectUuid) {
        this.projectUuid = projectUuid;
        this.scopeUuid = projectUuid;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        // With projectUuid p1 the path becomes /api/v2.0/reports/projects/p1/sast/findings.
        return String.format("/api/v2.0/reports/projects/%s/sast/findings", this.projectUuid);
    }

    @Override
    public ParameterizedTypeReference<Api2ResponseWrapper<MendReportExportProcessDto>> getResponseType() {
        // The anonymous subclass keeps the full nested generic type at runtime, which a plain
        // Class object could not carry.
        return new ParameterizedTypeReference<Api2ResponseWrapper<MendReportExportProcessDto>>() {
        };
    }

    public String getProjectUuid() {
        return projectUuid;
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }

    public String getScanDetailsType() {
        return scanDetailsType;
    }

    public String getReportLevel() {
        return reportLevel;
    }

    public String getCompany() {
        return company;
    }

    public String getDescription() {
        return description;
    }

    public String getReportType() {
        return reportType;
    }

    public String getScopeType() {
        return scopeType;
    }

    public String getScopeUuid() {
        return scopeUuid;
    }

    public Boolean getSendEmailNotification() {
        return sendEmailNotification;
    }

    public Boolean getExcludeInactiveProjects() {
        return excludeInactiveProjects;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setScanDetailsType(String scanDetailsType) {
        this.scanDetailsType = scanDetailsType;
    }

    public void setReportLevel(String reportLevel) {
        this.reportLevel = reportLevel;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public void setSendEmailNotification(Boolean sendEmailNotification) {
        this.sendEmailNotification = sendEmailNotification;
    }

    public void setExcludeInactiveProjects(Boolean excludeInactiveProjects) {
        this.excludeInactiveProjects = excludeInactiveProjects;
    }

}
