/*
 * Holds the fields to change on an issue; assignees and labels, when set, replace the whole
 * existing lists.
 */
package com.valsanor.bolt.gh.connector.dto.request;

import java.util.List;
import lombok.Data;

/**
 * Body of PATCH /repos/{o}/{r}/issues/{n}; unset fields are left out of the JSON.
 */
@Data
public class GhUpdateIssueDto {

    private String title;
    private String body;
    private String state;
    private List<String> assignees;
    private List<String> labels;
}
