/*
 * A repository with its main branch, workspace and project; snake_case fields such as full_name
 * and is_private keep the JSON key names.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.Data;

@Data
public class BbcRepositoryDto
{
    private String uuid;
    private String name;
    private String slug;
    private String full_name;
    private Boolean is_private;
    private Boolean has_issues;
    private Long size;
    private BbcBranchDto mainbranch;
    private BbcWorkspaceDto workspace;
    private BbcProjectDto project;
    private BbcLinksDto links;
}
