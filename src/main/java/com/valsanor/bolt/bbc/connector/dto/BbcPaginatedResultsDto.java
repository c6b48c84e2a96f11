/*
 * Generic over the element type; because type arguments are erased at runtime, only the named
 * subclasses carry one that reflection can read.
 */
package com.valsanor.bolt.bbc.connector.dto;

import java.util.List;

import lombok.Data;

/**
 * A page of a Bitbucket Cloud list answer: the values and the full URL of the next page (absent on
 * the last page). The named subclasses fix the element type.
 */
@Data
public class BbcPaginatedResultsDto<T>
{
    private List<T> values;
    private String next;
}
