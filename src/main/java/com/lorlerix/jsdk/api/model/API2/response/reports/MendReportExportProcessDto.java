/*
 * Holds the server's description of a report export job: its identity, type, format, scope, who
 * started it and when, whether email notice was requested, and its processing status. Jackson
 * fills it through the setters. Unknown keys in the reply are skipped rather than failing the
 * read, so added server fields do not break parsing.
 */
package com.lorlerix.jsdk.api.model.API2.response.reports;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2BaseResponseDto;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MendReportExportProcessDto extends Api2BaseResponseDto {

    private String uuid;
    private String name;
    private String reportType;
    private String format;
    private String scopeType;
    private String scopeUuid;
    /**
     * Read into the enum, whose isTerminal and isFailed tell whether the job has ended and whether
     * it failed; it stays null when the reply carries no status key, because no setter is called.
     */
    private MendReportProcessStatus status;
    private String createdBy;
    /**
     * Kept as the raw text from the reply; no date parsing happens here.
     */
    private String createdAt;
    private Boolean sendEmailNotification;

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getReportType() {
        return reportType;
    }

    public String getFormat() {
        return format;
    }

    public String getScopeType() {
        return scopeType;
    }

    public String getScopeUuid() {
        return scopeUuid;
    }

    public MendReportProcessStatus getStatus() {
        return status;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Boolean getSendEmailNotification() {
        return sendEmailNotification;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public void setScopeUuid(String scopeUuid) {
        this.scopeUuid = scopeUuid;
    }

    public void setStatus(MendReportProcessStatus status) {
        this.status = status;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setSendEmailNotification(Boolean sendEmailNotification) {
        this.sendEmailNotification = sendEmailNotification;
    }

}
