/*
 * Holds the request body that creates a file through the contents API.
 */
package com.valsanor.bolt.gh.connector.dto.request;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of PUT /repos/{o}/{r}/contents/{path} for a new file; content is base64.
 */
@Data
@NoArgsConstructor
public class GhCreateFileDto {

    private String message;
    private String content;
    private String branch;

    /**
     * Leaves branch null; set it to commit to a branch other than the repository's default.
     */
    public GhCreateFileDto(String message, String content) {
        this.message = message;
        this.content = content;
    }
}
