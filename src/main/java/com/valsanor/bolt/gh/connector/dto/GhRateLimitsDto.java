/*
 * Holds the rate limit answer: one limit per resource, plus the single overall rate.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * GET /rate_limit: the per-resource limits and the older top-level rate.
 */
@Data
public class GhRateLimitsDto {

    private GhResourcesRateLimitsDto resources;
    private GhRateLimitDto rate;
}
