/*
 * Lombok supplies accessors and both constructors; the all-arguments constructor takes key, state,
 * description, url and refname in field order, so reordering the fields changes its parameters.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A commit build status. The key identifies it on the commit (statuses/build/{key}); state is
 * INPROGRESS, SUCCESSFUL, FAILED or STOPPED.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BbcCommitBuildStatusDto
{
    private String key;
    private String state;
    private String description;
    private String url;
    private String refname;
}
