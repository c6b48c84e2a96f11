/*
 * An href with a name; BbcLinksDto uses it both singly and in the clone list.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.Data;

/**
 * A link; clone links also carry the protocol name ("https", "ssh").
 */
@Data
public class BbcLinkDto
{
    private String href;
    private String name;
}
