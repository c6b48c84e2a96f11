/*
 * Holds a recursive tree listing. truncated is true when GitHub left entries out because the tree
 * was too large.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.List;
import lombok.Data;

/**
 * GET /repos/{o}/{r}/git/trees/{sha}?recursive=1.
 */
@Data
public class GhTreeDto {

    private String sha;
    private String url;
    private List<GhTreeItemDto> tree;
    private Boolean truncated;
}
