/*
 * Holds a create event: the new ref, its kind, the repository's default branch name, the
 * repository and the sender.
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Payload of the create webhook (a branch or tag was created).
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class GhCreateBranchPayloadDto extends GhWebHookPayloadDto {

    private String ref;
    /**
     * Tells whether ref names a branch or a tag.
     */
    private String ref_type;
    private String master_branch;
    private GhRepositoryDto repository;
    private GhAccountDto sender;
}
