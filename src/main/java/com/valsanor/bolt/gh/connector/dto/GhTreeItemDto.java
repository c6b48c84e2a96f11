/*
 * Holds one tree entry: its mode, its type (blob or tree), its SHA, its link and its full path
 * from the root.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * One entry of a git tree. GitHub sends no name; only the path.
 */
@Data
public class GhTreeItemDto {

    private String name;
    private String path;
    private String mode;
    private String type;
    private String sha;
    private String url;
}
