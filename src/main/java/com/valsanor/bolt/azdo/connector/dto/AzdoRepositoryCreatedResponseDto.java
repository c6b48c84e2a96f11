/*
 * Reads back what creating a repository returns: the new repository's id, name and remote URL. It
 * is a narrower shape than the full repository record, which also links a project.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoRepositoryCreatedResponseDto {
    private String id;
    private String name;
    private String remoteUrl;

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

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }
}
