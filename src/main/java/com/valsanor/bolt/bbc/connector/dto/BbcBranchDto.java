/*
 * Serves both as a branch that is read and as a request body; the name-only constructor leaves
 * target null.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A branch: its name and, when creating one, the commit it starts at.
 */
@Data
@NoArgsConstructor
public class BbcBranchDto
{
    private String name;
    private BbcCommitDto target;

    public BbcBranchDto(String name)
    {
        this.name = name;
    }

    public BbcBranchDto(String name, String commitHash)
    {
        this.name = name;
        // Only the hash of the new BbcCommitDto is set; its other members stay null.
        this.target = new BbcCommitDto();
        this.target.setHash(commitHash);
    }
}
