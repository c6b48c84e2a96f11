/*
 * Lombok-generated getters and setters hold one comment's text, links, commit, file position and
 * author account.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Comment extends Model {

    private String id;
    private String body;
    private String url;
    /**
     * The note hook mapper fills this with the same URL as url.
     */
    private String htmlUrl;
    private String commitId;
    private String path;
    private Integer line;
    private String side;
    private Account user;
}
