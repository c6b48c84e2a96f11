/*
 * Names a project's namespace by id, display name, own path and full path; ProjectDto holds it in
 * its namespace field.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * The namespace (user or group) a project lives in; full_path holds nested groups as a/b.
 */
@Getter
@Setter
public class NamespaceDto {

    private Long id;
    private String name;
    private String path;
    private String full_path;
}
