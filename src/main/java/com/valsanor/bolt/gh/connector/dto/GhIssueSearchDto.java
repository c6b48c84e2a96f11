/*
 * Holds one page of an issue search: the match count, whether GitHub cut the search short, and the
 * matching issues.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.List;
import lombok.Data;

/**
 * GET /search/issues.
 */
@Data
public class GhIssueSearchDto {

    private Integer total_count;
    private Boolean incomplete_results;
    private List<GhIssueDto> items;
}
