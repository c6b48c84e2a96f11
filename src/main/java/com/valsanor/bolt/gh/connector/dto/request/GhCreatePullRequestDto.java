/*
 * Holds the request body that opens a pull request from head into base.
 */
package com.valsanor.bolt.gh.connector.dto.request;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of POST /repos/{o}/{r}/pulls.
 */
@Data
@NoArgsConstructor
public class GhCreatePullRequestDto {

    private String title;
    private String head;
    private String base;
    private String body;

    /**
     * Leaves body null; set it afterwards to give the pull request a description.
     */
    public GhCreatePullRequestDto(String title, String head, String base) {
        this.title = title;
        this.head = head;
        this.base = base;
    }
}
