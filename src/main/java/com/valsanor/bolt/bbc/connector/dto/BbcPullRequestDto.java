/*
 * The four-argument constructor builds a create request from title, source, destination and
 * description, leaving id and state null.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A pull request, also used as the body of a create or update (null members are not sent).
 */
@Data
@NoArgsConstructor
public class BbcPullRequestDto
{
    private String id;
    private String title;
    private String description;
    private String state;
    private BbcPrBranchDto source;
    private BbcPrBranchDto destination;

    /**
     * The parameter order differs from the field order: description comes last, after the two
     * branches.
     */
    public BbcPullRequestDto(String title, BbcPrBranchDto source, BbcPrBranchDto destination, String description)
    {
        this.title = title;
        this.source = source;
        this.destination = destination;
        this.description = description;
    }
}
