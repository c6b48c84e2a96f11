/*
 * Holds the project object of hook payloads. Unlike the REST ProjectDto, its id is an Integer, and
 * it has git_http_url beside http_url_to_repo.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

import lombok.Getter;
import lombok.Setter;

/**
 * The project (and repository) object of the hook payloads. archived and issues_enabled stay null
 * when the payload leaves them out.
 */
@Getter
@Setter
public class ProjectHookDto {

    private Integer id;
    private String name;
    private String name_with_namespace;
    private String path;
    private String path_with_namespace;
    private String default_branch;
    private String web_url;
    private String git_http_url;
    private String http_url_to_repo;
    private Boolean archived;
    private Boolean issues_enabled;

    /**
     * Returns the wrapper rather than a primitive, so a missing value reads as null; callers must
     * check it before unboxing.
     */
    public Boolean isArchived() {
        return archived;
    }

    public Boolean isIssues_enabled() {
        return issues_enabled;
    }
}
