/*
 * The links block of a resource: html and self are single links, and clone is a list.
 */
package com.valsanor.bolt.bbc.connector.dto;

import java.util.List;
import lombok.Data;

@Data
public class BbcLinksDto
{
    private BbcLinkDto html;
    private BbcLinkDto self;
    private List<BbcLinkDto> clone;
}
