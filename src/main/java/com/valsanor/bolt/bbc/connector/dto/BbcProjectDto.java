/*
 * A project: uuid, key, name, type and its links block.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.Data;

@Data
public class BbcProjectDto
{
    private String uuid;
    private String key;
    private String name;
    private String type;
    private BbcLinksDto links;
}
