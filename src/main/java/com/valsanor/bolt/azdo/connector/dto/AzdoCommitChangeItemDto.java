/*
 * Names one changed item by its path and object type, both plain strings.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * The item a commit change touches. gitObjectType is "blob" for a file and "tree" for a folder.
 */
public class AzdoCommitChangeItemDto {
    private String path;
    /**
     * Plain text rather than an enum, so a value other than blob or tree is kept without error.
     */
    private String gitObjectType;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getGitObjectType() {
        return gitObjectType;
    }

    public void setGitObjectType(String gitObjectType) {
        this.gitObjectType = gitObjectType;
    }
}
