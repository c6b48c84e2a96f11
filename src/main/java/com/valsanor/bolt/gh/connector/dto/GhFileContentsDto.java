/*
 * The content is kept as sent, in the form named by encoding, so readers must decode it according
 * to that field; size is a Long.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * A file as GET /repos/{o}/{r}/contents/{path} returns it (JSON form).
 */
@Data
public class GhFileContentsDto {

    private String type;
    private String encoding;
    private Long size;
    private String name;
    private String path;
    private String content;
    private String sha;
    private String url;
    private String git_url;
    private String html_url;
    private String download_url;
}
