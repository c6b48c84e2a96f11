/*
 * One entry of a repository tree listing, with its path, mode, type, sha and URL.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TreeItem extends Model {

    private String name;
    private String path;
    private String mode;
    private String type;
    private String sha;
    private String url;

    /**
     * All six parameters are strings, so swapped arguments still compile; keep this order.
     */
    public TreeItem(String name, String path, String mode, String type, String sha, String url) {
        this.name = name;
        this.path = path;
        this.mode = mode;
        this.type = type;
        this.sha = sha;
        this.url = url;
    }
}
