/*
 * Carries a discussion to create: an optional id, a list of comments and an artifact URI, all null
 * until set.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.util.List;

public class AzdoCreateDiscussionDto {
    /**
     * Boxed Integer so an unset id stays null instead of defaulting to zero.
     */
    private Integer id;
    private List<AzdoDiscussionCommentDto> comments;
    private String artifactUri;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public List<AzdoDiscussionCommentDto> getComments() {
        return comments;
    }

    public void setComments(List<AzdoDiscussionCommentDto> comments) {
        this.comments = comments;
    }

    public String getArtifactUri() {
        return artifactUri;
    }

    public void setArtifactUri(String artifactUri) {
        this.artifactUri = artifactUri;
    }
}
