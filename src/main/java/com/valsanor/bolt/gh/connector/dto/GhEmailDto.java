/*
 * verified is kept as text like primary, so it also needs a string comparison rather than a
 * boolean test.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * One entry of GET /user/emails. primary is kept as text and compared with "true".
 */
@Data
public class GhEmailDto {

    private String email;
    private String primary;
    private String verified;
    private String visibility;
}
