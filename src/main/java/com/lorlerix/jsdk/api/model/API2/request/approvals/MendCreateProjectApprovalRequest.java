/*
 * Describes one POST call that files an approval request against a project, built from constructor
 * arguments or setters. getPath fills the project token into the approvals path template,
 * getMethod fixes the verb, and getResponseType tells the caller which wrapped DTO to decode the
 * reply into. The project token travels only through the path, while the other fields are plain
 * properties with getters and setters.
 */
package com.lorlerix.jsdk.api.model.API2.request.approvals;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseSingleRequest;
import com.lorlerix.jsdk.api.model.API2.response.MendMessageDto;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import static com.lorlerix.jsdk.api.model.API2.request.common.Api2Paths.PROJECT_APPROVAL_REQUESTS;

public class MendCreateProjectApprovalRequest extends Api2BaseSingleRequest<MendMessageDto> {
    @JsonIgnore
    private String projectToken;
    private String elementUuid;
    private String scanUuid;
    private String reason;
    private String externalUser;
    private Engine engine;
    private BranchType branchType;
    private String issueId;

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        // For token "p1" this gives "/api/v2.0/projects/p1/approvalRequests"; a null token is
        // formatted as the text "null", so the token must be set before the path is read.
        return String.format(PROJECT_APPROVAL_REQUESTS, projectToken);
    }

    @Override
    public ParameterizedTypeReference<Api2ResponseWrapper<MendMessageDto>> getResponseType() {
        // The empty anonymous subclass keeps the full generic type
        // Api2ResponseWrapper<MendMessageDto> at runtime, which a plain Class object would lose to
        // erasure.
        return new ParameterizedTypeReference<Api2ResponseWrapper<MendMessageDto>>() {
        };
    }

    public String getProjectToken() {
        return projectToken;
    }

    public String getElementUuid() {
        return elementUuid;
    }

    public String getScanUuid() {
        return scanUuid;
    }

    public String getReason() {
        return reason;
    }

    public String getExternalUser() {
        return externalUser;
    }

    public Engine getEngine() {
        return engine;
    }

    public BranchType getBranchType() {
        return branchType;
    }

    public String getIssueId() {
        return issueId;
    }

    @JsonIgnore
    public void setProjectToken(String projectToken) {
        this.projectToken = projectToken;
    }

    public void setElementUuid(String elementUuid) {
        this.elementUuid = elementUuid;
    }

    public void setScanUuid(String scanUuid) {
        this.scanUuid = scanUuid;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setExternalUser(String externalUser) {
        this.externalUser = externalUser;
    }

    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    public void setBranchType(BranchType branchType) {
        this.branchType = branchType;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    /**
     * Arguments are stored as given with no null checks; five of them are Strings, so the compiler
     * cannot catch two swapped arguments.
     */
    public MendCreateProjectApprovalRequest(String projectToken, String elementUuid, String scanUuid, String reason, String externalUser, Engine engine, BranchType branchType, String issueId) {
        this.projectToken = projectToken;
        this.elementUuid = elementUuid;
        this.scanUuid = scanUuid;
        this.reason = reason;
        this.externalUser = externalUser;
        this.engine = engine;
        this.branchType = branchType;
        this.issueId = issueId;
    }
}
