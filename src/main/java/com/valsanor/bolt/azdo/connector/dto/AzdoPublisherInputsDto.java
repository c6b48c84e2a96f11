/*
 * Mutable bean of nine string inputs: branch, project, pusher, repository, build status,
 * definition name, host and two subscription ids. Each has a plain getter and setter with no
 * checks, so unset values stay null.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoPublisherInputsDto {
    private String branch;
    private String projectId;
    private String pushedBy;
    private String repository;
    /**
     * tfsSubscriptionId and tfSubscriptionId are separate fields with separate accessors. Setting
     * one leaves the other untouched, so callers must use the one their data fills.
     */
    private String tfsSubscriptionId;
    /**
     * buildStatus and definitionName are held as free text, and this class enforces no set of
     * allowed values.
     */
    private String buildStatus;
    private String definitionName;
    private String hostId;
    private String tfSubscriptionId;

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getPushedBy() {
        return pushedBy;
    }

    public void setPushedBy(String pushedBy) {
        this.pushedBy = pushedBy;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public String getTfsSubscriptionId() {
        return tfsSubscriptionId;
    }

    public void setTfsSubscriptionId(String tfsSubscriptionId) {
        this.tfsSubscriptionId = tfsSubscriptionId;
    }

    public String getBuildStatus() {
        return buildStatus;
    }

    public void setBuildStatus(String buildStatus) {
        this.buildStatus = buildStatus;
    }

    public String getDefinitionName() {
        return definitionName;
    }

    public void setDefinitionName(String definitionName) {
        this.definitionName = definitionName;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getTfSubscriptionId() {
        return tfSubscriptionId;
    }

    public void setTfSubscriptionId(String tfSubscriptionId) {
        this.tfSubscriptionId = tfSubscriptionId;
    }
}
