/*
 * Holds the request body that deletes a file through the contents API.
 */
package com.valsanor.bolt.gh.connector.dto.request;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of DELETE /repos/{o}/{r}/contents/{path}; sha is the blob being removed.
 */
@Data
@NoArgsConstructor
public class GhDeleteFileDto {

    private String message;
    private String sha;
    private String branch;

    /**
     * Leaves branch null, so the deletion goes to the default branch unless branch is set.
     */
    public GhDeleteFileDto(String message, String sha) {
        this.message = message;
        this.sha = sha;
    }
}
