/*
 * Carries the same fields as the rename hook plus old_path_with_namespace, so both the former and
 * the current namespaced path are at hand.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

import lombok.Getter;
import lombok.Setter;

/**
 * System hook project_transfer; old_path_with_namespace is the project's path before the move.
 */
@Getter
@Setter
public class ProjectTransferredHookDto extends SystemHookDto {

    private Long project_id;
    private String path;
    private String path_with_namespace;
    private String old_path_with_namespace;
    private String owner_name;
    private String owner_email;
}
