/*
 * Describes one branch change in a push webhook: the branch state before and after the push, the
 * change flags, links and commits.
 */
package com.valsanor.bolt.bbc.connector.dto.webhook.repo.push;

import com.google.gson.annotations.SerializedName;
import com.valsanor.bolt.bbc.connector.dto.BbcCommitDto;
import com.valsanor.bolt.bbc.connector.dto.BbcLinksDto;

import java.util.List;

import lombok.Data;

@Data
public class BbcPushChangeDto
{
    private BbcPushBranchChangeDto old;
    /**
     * The JSON key new is a Java keyword, so Gson maps it onto the field _new.
     */
    @SerializedName( "new" )
    private BbcPushBranchChangeDto _new;
    private boolean truncated;
    private boolean created;
    private boolean forced;
    private boolean closed;
    private BbcLinksDto links;
    private List<BbcCommitDto> commits;
}
