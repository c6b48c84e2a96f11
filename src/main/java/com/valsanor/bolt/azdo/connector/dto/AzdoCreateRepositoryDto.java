/*
 * Request body for creating a repository: a name plus a project reference given as an id DTO.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoCreateRepositoryDto {

    private String name;
    private AzdoIdDto project;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AzdoIdDto getProject() {
        return project;
    }

    public void setProject(AzdoIdDto project) {
        this.project = project;
    }
}
