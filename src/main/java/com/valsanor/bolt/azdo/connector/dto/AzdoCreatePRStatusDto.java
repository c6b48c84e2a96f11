/*
 * Holds a state, a description, a genre-and-name context, a target URL and an optional iteration
 * number; every member is null until set.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * The body of a new pull request status.
 */
public class AzdoCreatePRStatusDto {
    private String state;
    private String description;
    /**
     * This is the same context type the commit status uses, so genre and name are built the same
     * way.
     */
    private AzdoContextDto context;
    private String targetUrl;
    /**
     * Integer rather than int, so an unset iteration stays null instead of reading as 0.
     */
    private Integer iterationId;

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

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public Integer getIterationId() {
        return iterationId;
    }

    public void setIterationId(Integer iterationId) {
        this.iterationId = iterationId;
    }
}
