/*
 * Mutable bean describing one status entry: numeric ids, a state and description, a nested
 * context, creation and update timestamps as strings, the creating user and a target URL. The
 * accessors pass values through unchanged.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoPullRequestStatusDto {
    /**
     * iterationid and id are primitive longs, so an absent value reads as 0 rather than null and
     * cannot be told apart from a real 0.
     */
    private long iterationid;
    private long id;
    private String state;
    private String description;
    private AzdoContextDto context;
    /**
     * The creation and update dates stay unparsed strings, so ordering or comparing them is up to
     * the caller.
     */
    private String creationDtae;
    private String updateDate;
    private AzdoUserDto createdBy;
    private String targetUrl;

    public long getIterationid() {
        return iterationid;
    }

    public void setIterationid(long iterationid) {
        this.iterationid = iterationid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AzdoContextDto getContext() {
        return context;
    }

    public void setContext(AzdoContextDto context) {
        this.context = context;
    }

    public String getCreationDtae() {
        return creationDtae;
    }

    public void setCreationDtae(String creationDtae) {
        this.creationDtae = creationDtae;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public AzdoUserDto getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(AzdoUserDto createdBy) {
        this.createdBy = createdBy;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
