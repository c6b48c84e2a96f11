/*
 * The target reuses BbcCommitDto, so it carries hash, date, message and links; type is kept as
 * text.
 */
package com.valsanor.bolt.bbc.connector.dto.webhook.repo.push;

import com.valsanor.bolt.bbc.connector.dto.BbcCommitDto;
import lombok.Data;

/**
 * A branch state in a push change: its name and the commit it points at.
 */
@Data
public class BbcPushBranchChangeDto
{
    private String name;
    private String type;
    private BbcCommitDto target;
}
