/*
 * Lombok generates a getter and setter for every field of this comment record. line is a primitive
 * int, so it reads 0 when never set.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GhCommentDto {
    private String id;
    private String commit_id;
    private String url;
    private String html_url;
    private String body;
    private String path;
    private int line;
    private String side;
    private GhAccountDto user;
    private String created_at;
    private String updated_at;

}
