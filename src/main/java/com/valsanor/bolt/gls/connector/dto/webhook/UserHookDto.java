/*
 * Adds the deleted user's id and username to the SystemHookDto fields.
 */
package com.valsanor.bolt.gls.connector.dto.webhook;

import lombok.Getter;
import lombok.Setter;

/**
 * System hook user_destroy. user_id is read as a string.
 */
@Getter
@Setter
public class UserHookDto extends SystemHookDto {

    private String user_id;
    private String username;
}
