/*
 * Adds the group's id, full path and owner name and email to the SystemHookDto fields.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

import lombok.Getter;
import lombok.Setter;

/**
 * System hook group_rename. group_id is read as a string.
 */
@Getter
@Setter
public class GroupRenameHookDto extends SystemHookDto {

    private String group_id;
    private String full_path;
    private String owner_name;
    private String owner_email;
}
