/*
 * Forms the body for changing a pull request's title, description or status; every field defaults
 * to null, and whether a null field is sent depends on the serializer.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoUpdatePullRequestDto {
    private String title;
    private String description;
    private String status;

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
