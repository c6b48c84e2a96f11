/*
 * Extends Project with a branch name and a last-published Date. Its only constructor copies every
 * Project field from an existing project, so the two differ only in the added fields.
 */
package com.valsanor.bolt.model.ws;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A project of a repository, with the branch it scans and when its results were last published
 * (both read from the project's attributes).
 */
@Getter
@Setter
public class RepositoryProject extends Project {

    private String branchName;
    private Date lastPublishedDate;

    /**
     * Copies the project's fields; the product is shared, not copied.
     */
    public RepositoryProject(Project project) {
        // With no no-arg constructor, a RepositoryProject can only be built from a Project; a null
        // project fails here with NullPointerException. branchName and lastPublishedDate start
        // null.
        setToken(project.getToken());
        setName(project.getName());
        setUuid(project.getUuid());
        setId(project.getId());
        setRequestToken(project.getRequestToken());
        setProduct(project.getProduct());
    }
}
