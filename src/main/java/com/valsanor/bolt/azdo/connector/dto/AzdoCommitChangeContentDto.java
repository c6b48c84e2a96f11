/*
 * Pairs a content string with its contentType; the two are set separately, and nothing keeps them
 * consistent.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoCommitChangeContentDto {
    private String content;
    private String contentType;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
