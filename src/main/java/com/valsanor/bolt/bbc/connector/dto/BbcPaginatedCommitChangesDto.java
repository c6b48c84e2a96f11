/*
 * A page of diffstat entries; the subclass binds the element type to BbcCommitChangeDto.
 */
package com.valsanor.bolt.bbc.connector.dto;

public class BbcPaginatedCommitChangesDto extends BbcPaginatedResultsDto<BbcCommitChangeDto>
{
}
