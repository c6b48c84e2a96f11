/*
 * Holds the request body that replaces a file's content through the contents API.
 */
package com.valsanor.bolt.gh.connector.dto.request;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of PUT /repos/{o}/{r}/contents/{path} for an existing file; sha is the blob being replaced.
 */
@Data
@NoArgsConstructor
public class GhUpdateFileDto {

    private String message;
    private String content;
    private String sha;
    private String branch;

    /**
     * sha must be the file's current blob SHA, or GitHub rejects the update; branch stays null
     * until set.
     */
    public GhUpdateFileDto(String message, String content, String sha) {
        this.message = message;
        this.content = content;
        this.sha = sha;
    }
}
