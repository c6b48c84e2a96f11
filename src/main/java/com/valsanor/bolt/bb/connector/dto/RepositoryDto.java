/*
 * Mutable holder for a repository: ids and names, state, its ProjectDto, its LinksDto and its
 * default branch as a RefDto.
 */
package com.valsanor.bolt.bb.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A repository. fullName ("PROJECT/slug") and defaultBranch come with the plugin servlet's
 * repositories and the plugin's events; the REST repository leaves them out and carries the links
 * instead. links starts empty, as the mappers read its clone list without a null check.
 */
@Getter
@Setter
public class RepositoryDto {

    private Integer id;
    private String slug;
    private String name;
    private String fullName;
    private String state;
    private ProjectDto project;
    /**
     * A setLinks(null) call would replace this empty default, and the mappers' unchecked read of
     * the clone list would then meet null.
     */
    private LinksDto links = new LinksDto();
    private RefDto defaultBranch;
}
