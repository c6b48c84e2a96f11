/*
 * Pairs an id with a list of repository records via hand-written accessors, lacking equals,
 * hashCode and toString overrides.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.List;

public class GhRepositoriesDto {
    private Long id;
    private List<GhRepositoryDto> repositories;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<GhRepositoryDto> getRepositories() {
        return repositories;
    }

    /**
     * Keeps the caller's list reference without copying.
     */
    public void setRepositories(List<GhRepositoryDto> repositories) {
        this.repositories = repositories;
    }
}
