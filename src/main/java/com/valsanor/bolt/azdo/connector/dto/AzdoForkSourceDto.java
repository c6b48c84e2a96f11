/*
 * Holds a fork's ref name and its repository record, both null until set.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * The fork a pull request comes from: its ref name and repository.
 */
public class AzdoForkSourceDto {
    private String name;
    /**
     * The repository is a separate object reference, stored as given.
     */
    private AzdoRepositoryDto repository;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AzdoRepositoryDto getRepository() {
        return repository;
    }

    public void setRepository(AzdoRepositoryDto repository) {
        this.repository = repository;
    }
}
