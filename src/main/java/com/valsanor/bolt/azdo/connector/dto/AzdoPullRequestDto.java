/*
 * Holds a pull request's id, status, title, description, source and target refs, url and the last
 * merge source commit; all are null until set.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * A pull request, also used as the body of a new one (title, description, source and target ref).
 */
public class AzdoPullRequestDto {
    /**
     * Integer rather than int, so a body for a new pull request can leave the id null instead of
     * sending 0.
     */
    private Integer pullRequestId;
    private String status;
    private String title;
    private String description;
    /**
     * Ref names are kept as full names, as in refs/heads/main, not bare branch names; nothing here
     * adds or strips the prefix.
     */
    private String sourceRefName;
    private String targetRefName;
    private String url;
    /**
     * A nested commit record that is null when the answer has none, so check it before calling
     * getCommitId().
     */
    private AzdoCommitDto lastMergeSourceCommit;

    public Integer getPullRequestId() {
        return pullRequestId;
    }

    public void setPullRequestId(Integer pullRequestId) {
        this.pullRequestId = pullRequestId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSourceRefName() {
        return sourceRefName;
    }

    public void setSourceRefName(String sourceRefName) {
        this.sourceRefName = sourceRefName;
    }

    public String getTargetRefName() {
        return targetRefName;
    }

    public void setTargetRefName(String targetRefName) {
        this.targetRefName = targetRefName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public AzdoCommitDto getLastMergeSourceCommit() {
        return lastMergeSourceCommit;
    }

    public void setLastMergeSourceCommit(AzdoCommitDto lastMergeSourceCommit) {
        this.lastMergeSourceCommit = lastMergeSourceCommit;
    }
}
