/*
 * Maps one git repository record, tying its ids, its two URLs and its default branch to the
 * project it sits in; every member is a plain get/set pair with no checks.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * A git repository with its project. defaultBranch is a full ref name (refs/heads/...).
 */
public class AzdoRepositoryDto {
    private String id;
    private String name;
    private String url;
    private String remoteUrl;
    /**
     * Comparing it with a short branch name needs the refs/heads/ prefix added or stripped first.
     */
    private String defaultBranch;
    /**
     * Null unless set, so reading project fields needs a null check first.
     */
    private AzdoProjectDto project;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getDefaultBranch() {
        return defaultBranch;
    }

    public void setDefaultBranch(String defaultBranch) {
        this.defaultBranch = defaultBranch;
    }

    public AzdoProjectDto getProject() {
        return project;
    }

    public void setProject(AzdoProjectDto project) {
        this.project = project;
    }
}
