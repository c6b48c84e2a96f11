package com.valsanor.bolt.bb.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A repository. fullName ("PROJECT/slug") and defaultBranch come with the plugin servlet's
 * repositories; the REST repository leaves them out.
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
    private LinksDto links;
    private RefDto defaultBranch;
}
