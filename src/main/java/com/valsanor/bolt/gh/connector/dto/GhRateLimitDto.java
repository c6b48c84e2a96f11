/*
 * Four boxed Long counters with @Data accessors, each null until set.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

@Data
public class GhRateLimitDto {
    private Long limit;
    private Long used;
    private Long remaining;
    private Long reset;
}
