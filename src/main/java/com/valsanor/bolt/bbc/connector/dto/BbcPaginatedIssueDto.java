/*
 * A page of issues; the named subclass keeps BbcIssueDto as its element type at runtime.
 */
package com.valsanor.bolt.bbc.connector.dto;

public class BbcPaginatedIssueDto extends BbcPaginatedResultsDto<BbcIssueDto>
{
}
