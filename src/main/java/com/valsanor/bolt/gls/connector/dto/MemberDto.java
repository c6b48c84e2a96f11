/*
 * Reads only a member's access level; when the key is absent, the int stays 0.
 */
package com.valsanor.bolt.gls.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A project or group member; access_level 30 is Developer.
 */
@Getter
@Setter
public class MemberDto {

    private int access_level;
}
