/*
 * A page of pull requests, binding the element type to BbcPullRequestDto.
 */
package com.valsanor.bolt.bbc.connector.dto;

public class BbcPaginatedPullRequestsDto extends BbcPaginatedResultsDto<BbcPullRequestDto>
{
}
