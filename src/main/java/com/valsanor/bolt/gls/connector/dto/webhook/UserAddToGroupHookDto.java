/*
 * Adds the group id and path and the user's id and username to SystemHookDto. Here user_id is a
 * Long, unlike the string user ids of other hooks.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

import lombok.Getter;
import lombok.Setter;

/**
 * System hooks user_add_to_group and user_remove_from_group. group_id is read as a string.
 */
@Getter
@Setter
public class UserAddToGroupHookDto extends SystemHookDto {

    private String group_id;
    private String group_path;
    private Long user_id;
    private String user_username;
}
