/*
 * Holds the title, body or state to change on a pull request.
 */
package com.valsanor.bolt.gh.connector.dto.request;

import lombok.Data;

/**
 * Body of PATCH /repos/{o}/{r}/pulls/{n}; unset fields are left out of the JSON.
 */
@Data
public class GhUpdatePullRequestDto {

    private String title;
    private String body;
    private String state;
}
