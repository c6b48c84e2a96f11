/*
 * Holds one page of any search; T is the type of each hit, such as GhSearchFileDto.
 */
package com.valsanor.bolt.gh.connector.dto;

import java.util.List;
import lombok.Data;

/**
 * One page of a GitHub search.
 */
@Data
public class GhSearchResultsDto<T> {

    private Integer total_count;
    private Boolean incomplete_results;
    private List<T> items;
}
