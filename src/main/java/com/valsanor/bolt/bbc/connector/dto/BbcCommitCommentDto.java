/*
 * The one-argument constructor leaves id null; Lombok's no-argument constructor and accessors
 * serve every other use.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A commit comment; a new or updated comment is sent with its content only.
 */
@Data
@NoArgsConstructor
public class BbcCommitCommentDto
{
    private String id;
    private BbcContentDto content;

    public BbcCommitCommentDto(BbcContentDto content)
    {
        this.content = content;
    }
}
