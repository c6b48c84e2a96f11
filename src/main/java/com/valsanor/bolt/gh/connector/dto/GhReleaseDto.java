/*
 * Holds one release record; Lombok @Data generates accessors, equals, hashCode and toString, and
 * timestamps stay unparsed strings.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

@Data
public class GhReleaseDto {
    private Long id;
    private String url;
    /**
     * Snake_case names carry into generated accessors, such as getAssets_url.
     */
    private String assets_url;
    private String upload_url;
    private String html_url;
    private GhAccountDto author;
    private String node_id;
    private String tag_name;
    private String target_commitish;
    private String name;
    private Boolean draft;
    private Boolean prerelease;
    private String created_at;
    private String published_at;
    private String tarball_url;
    private String zipball_url;
    private String body;
}
