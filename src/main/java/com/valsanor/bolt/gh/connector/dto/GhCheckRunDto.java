/*
 * Timestamps, status and conclusion are kept as strings; only the output is pre-built, so callers
 * can add annotations and images through getOutput without null checks.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * A check run, read from and sent to /repos/{o}/{r}/check-runs. The output starts non-null, so a new
 * check run can be filled in place before it is created.
 */
@Data
public class GhCheckRunDto {

    private Long id;
    private String node_id;
    private String name;
    private String head_sha;
    private String external_id;
    private String url;
    private String html_url;
    private String details_url;
    private String status;
    private String conclusion;
    private String started_at;
    private String completed_at;
    /**
     * A setter call can still replace this object, with null included.
     */
    private GhCheckRunOutputDto output = new GhCheckRunOutputDto();
}
