/*
 * Holds one comment's id, its thread's id and its content text.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * A comment of a discussion thread. The ids are numbers in the JSON and kept as text here.
 */
public class AzdoDiscussionCommentDto {
    /**
     * Ids are compared as text, so "7" and "07" are different values; parse them before comparing
     * them as numbers.
     */
    private String id;
    private String threadId;
    private String content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
