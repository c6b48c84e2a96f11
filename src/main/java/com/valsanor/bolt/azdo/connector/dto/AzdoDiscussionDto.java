/*
 * Holds a thread's id, the artifact uri it is attached to, and its list of comments.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.util.List;

/**
 * A discussion thread with its comments.
 */
public class AzdoDiscussionDto {
    private String id;
    private String artifactUri;
    /**
     * The list is stored and returned as given, not copied, so a caller's changes show here; it is
     * null when never set.
     */
    private List<AzdoDiscussionCommentDto> comments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getArtifactUri() {
        return artifactUri;
    }

    public void setArtifactUri(String artifactUri) {
        this.artifactUri = artifactUri;
    }

    public List<AzdoDiscussionCommentDto> getComments() {
        return comments;
    }

    public void setComments(List<AzdoDiscussionCommentDto> comments) {
        this.comments = comments;
    }
}
