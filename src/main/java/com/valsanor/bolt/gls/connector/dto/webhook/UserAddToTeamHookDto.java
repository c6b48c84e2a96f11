/*
 * Adds the project's id, path and namespaced path, plus the user's id and username, to the
 * SystemHookDto fields, for both the add and the remove events.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

import lombok.Getter;
import lombok.Setter;

/**
 * System hooks user_add_to_team and user_remove_from_team. The ids are read as strings.
 */
@Getter
@Setter
public class UserAddToTeamHookDto extends SystemHookDto {

    private String project_id;
    private String project_path;
    private String project_path_with_namespace;
    private String user_id;
    private String user_username;
}
