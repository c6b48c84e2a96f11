/*
 * A page of repositories, binding the element type to BbcRepositoryDto.
 */
package com.valsanor.bolt.bbc.connector.dto;

public class BbcPaginatedRepositoriesDto extends BbcPaginatedResultsDto<BbcRepositoryDto>
{
}
