/*
 * Mutable ref holder; besides the empty constructor used when fields are set one by one, a
 * three-argument constructor builds a ref already placed in a repository and project.
 */
package com.valsanor.bolt.bb.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A ref: id is the full ref (refs/heads/x), displayId the short name. A pull request's fromRef and
 * toRef also name the repository they live in.
 */
@Getter
@Setter
public class RefDto {

    private String id;
    private String displayId;
    private String type;
    private RepositoryDto repository;

    /**
     * Needed because declaring the three-argument constructor removes Java's implicit no-argument
     * one; without it, nothing could create an empty instance to fill through the setters.
     */
    public RefDto() {
    }

    /**
     * Creates a fresh RepositoryDto holding only the slug and a fresh ProjectDto holding only the
     * key; displayId and type stay null. For example, ("refs/heads/main", "PRJ", "repo") yields a
     * ref whose repository slug is "repo" and whose project key is "PRJ".
     */
    public RefDto(String id, String projectKey, String repoSlug) {
        this.id = id;
        this.repository = new RepositoryDto();
        this.repository.setSlug(repoSlug);
        this.repository.setProject(new ProjectDto());
        this.repository.getProject().setKey(projectKey);
    }
}
