/*
 * A workspace: uuid, slug, name, type and its links block.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.Data;

@Data
public class BbcWorkspaceDto
{
    private String uuid;
    private String slug;
    private String name;
    private String type;
    private BbcLinksDto links;
}
