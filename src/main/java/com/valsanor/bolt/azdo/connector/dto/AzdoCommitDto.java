/*
 * Holds one commit: its id, message text, the author and committer records and two URL strings;
 * every member is null until set, and nothing here relates them.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * A git commit as the commits API and the push/pull request webhooks carry it.
 */
public class AzdoCommitDto {
    /**
     * Stored as text with no length or format check, so a short id and a full id for the same
     * commit compare unequal.
     */
    private String commitId;
    private String comment;
    /**
     * author and committer are separate references, and setting one leaves the other untouched.
     */
    private AzdoUserDto author;
    private AzdoUserDto committer;
    private String url;
    private String remoteUrl;

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public AzdoUserDto getAuthor() {
        return author;
    }

    public void setAuthor(AzdoUserDto author) {
        this.author = author;
    }

    public AzdoUserDto getCommitter() {
        return committer;
    }

    public void setCommitter(AzdoUserDto committer) {
        this.committer = committer;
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
}
