/*
 * Carries one commit's message, URL, author, committer, comment count and tree reference. It uses
 * plain getters and setters that keep the snake_case field names.
 */
package com.valsanor.bolt.gh.connector.dto;

public class GhCompareCommitDto {

    private String message;

    private String url;

    private GhCommitter author;

    private GhCommitter committer;

    /**
     * A primitive int, so a count that was never set reads as 0 rather than null.
     */
    private int comment_count;

    /**
     * The tree uses GhCommitInfoDto, the same type that GhFileDto holds as its commit.
     */
    private GhCommitInfoDto tree;

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public GhCommitter getAuthor() {
        return this.author;
    }

    public void setAuthor(GhCommitter author) {
        this.author = author;
    }

    public GhCommitter getCommitter() {
        return this.committer;
    }

    public void setCommitter(GhCommitter committer) {
        this.committer = committer;
    }

    public int getComment_count() {
        return this.comment_count;
    }

    public void setComment_count(int comment_count) {
        this.comment_count = comment_count;
    }

    public GhCommitInfoDto getTree() {
        return this.tree;
    }

    public void setTree(GhCommitInfoDto tree) {
        this.tree = tree;
    }

}
