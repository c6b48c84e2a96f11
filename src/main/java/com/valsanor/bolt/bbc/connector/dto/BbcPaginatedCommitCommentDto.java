/*
 * A page of commit comments, with BbcCommitCommentDto as the bound element type.
 */
package com.valsanor.bolt.bbc.connector.dto;

public class BbcPaginatedCommitCommentDto extends BbcPaginatedResultsDto<BbcCommitCommentDto>
{
}
