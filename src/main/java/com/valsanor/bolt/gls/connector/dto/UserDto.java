/*
 * Holds a user's id, display name, username and email, each null when its key is absent.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A user: the REST user and the user object of the webhook payloads.
 */
@Getter
@Setter
public class UserDto {

    private Long id;
    private String name;
    private String username;
    private String email;
}
