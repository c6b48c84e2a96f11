/*
 * Carries a project's names, paths, default branch, URLs, namespace and topic lists from the REST
 * answer. The namespace object is bound to NamespaceDto.
 */
package com.valsanor.bolt.gls.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A project as the projects endpoints return it. archived and issues_enabled stay null when the
 * answer leaves them out, so the mappers copy them only when present.
 */
@Getter
@Setter
public class ProjectDto {

    private Long id;
    private String name;
    private String name_with_namespace;
    private String path;
    private String path_with_namespace;
    private String default_branch;
    private String http_url_to_repo;
    private String web_url;
    private Boolean archived;
    private Boolean issues_enabled;
    private NamespaceDto namespace;
    private List<String> topics;
    private List<String> tag_list;

    /**
     * Written by hand to return the Boolean wrapper, so callers must null-check it; unboxing a
     * missing archived value throws NullPointerException.
     */
    public Boolean isArchived() {
        return archived;
    }

    public Boolean isIssues_enabled() {
        return issues_enabled;
    }
}
