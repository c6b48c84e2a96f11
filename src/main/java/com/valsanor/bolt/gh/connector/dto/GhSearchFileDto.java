/*
 * Holds one code search hit: the file name, path, blob SHA and links.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * One hit of GET /search/code.
 */
@Data
public class GhSearchFileDto {

    private String name;
    private String path;
    private String sha;
    private String url;
    private String html_url;
}
