/*
 * Adds the new project's id, path, namespaced path, and owner name and email to the SystemHookDto
 * fields.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

import lombok.Getter;
import lombok.Setter;

/**
 * System hook project_create.
 */
@Getter
@Setter
public class ProjectCreatedHookDto extends SystemHookDto {

    private Long project_id;
    private String path;
    private String path_with_namespace;
    private String owner_name;
    private String owner_email;
}
