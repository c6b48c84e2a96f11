/*
 * Fixes the generic search-results type to file entries, adding no members.
 */
package com.valsanor.bolt.gh.connector.dto;

public class GhSearchFilesDto extends GhSearchResultsDto<GhSearchFileDto> {
}
