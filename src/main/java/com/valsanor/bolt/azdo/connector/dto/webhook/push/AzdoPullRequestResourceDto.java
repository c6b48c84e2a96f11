/*
 * Maps the pull request a webhook event describes: its id, status and texts, the source and target
 * ref names, who created it, its repository, its last merge source commit and its fork source.
 * Every member is a plain get/set pair. Each nested object stays null unless the event sets it, so
 * reading through one needs a null check.
 */
package com.valsanor.bolt.azdo.connector.dto.webhook.push;

import com.valsanor.bolt.azdo.connector.dto.AzdoCommitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoForkSourceDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoUserDto;

/**
 * The pull request a pull request webhook carries.
 */
public class AzdoPullRequestResourceDto {
    /**
     * An Integer, so it reads null when unset; it is a number, unlike the string ids of the
     * repository and the user.
     */
    private Integer pullRequestId;
    private String status;
    private String title;
    private String description;
    private String url;
    /**
     * Both ref names are kept as received; nothing here adds or strips a refs/heads/ prefix.
     */
    private String sourceRefName;
    private String targetRefName;
    private AzdoUserDto createdBy;
    private AzdoRepositoryDto repository;
    private AzdoCommitDto lastMergeSourceCommit;
    /**
     * Null unless the event carries a fork source, so code that follows it to a repository must
     * check it first.
     */
    private AzdoForkSourceDto forkSource;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public AzdoUserDto getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(AzdoUserDto createdBy) {
        this.createdBy = createdBy;
    }

    public AzdoRepositoryDto getRepository() {
        return repository;
    }

    public void setRepository(AzdoRepositoryDto repository) {
        this.repository = repository;
    }

    public AzdoCommitDto getLastMergeSourceCommit() {
        return lastMergeSourceCommit;
    }

    public void setLastMergeSourceCommit(AzdoCommitDto lastMergeSourceCommit) {
        this.lastMergeSourceCommit = lastMergeSourceCommit;
    }

    public AzdoForkSourceDto getForkSource() {
        return forkSource;
    }

    public void setForkSource(AzdoForkSourceDto forkSource) {
        this.forkSource = forkSource;
    }
}
