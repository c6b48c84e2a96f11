/*
 * An issue comment: its id, and its content holding the raw text in a BbcContentDto.
 */
package com.valsanor.bolt.bbc.connector.dto;

import lombok.Data;

@Data
public class BbcIssueCommentDto
{
    private String id;
    private BbcContentDto content;
}
