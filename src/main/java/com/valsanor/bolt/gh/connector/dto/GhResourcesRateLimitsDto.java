/*
 * Collects one rate-limit record per named resource category; Lombok @Data generates accessors,
 * equals, hashCode and toString.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

@Data
public class GhResourcesRateLimitsDto {
    private GhRateLimitDto core;
    private GhRateLimitDto search;
    private GhRateLimitDto graphql;
    /**
     * Snake_case names carry into accessors such as getIntegration_manifest.
     */
    private GhRateLimitDto integration_manifest;
    private GhRateLimitDto source_import;
    private GhRateLimitDto code_scanning_upload;
    private GhRateLimitDto actions_runner_registration;
    private GhRateLimitDto scim;
    private GhRateLimitDto dependency_snapshots;
    private GhRateLimitDto code_search;
}
