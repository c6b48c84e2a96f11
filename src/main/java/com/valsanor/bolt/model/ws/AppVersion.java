/*
 * Lombok bean of five strings, returned as received; lastRviSync is also kept as a string, not a
 * parsed time.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * The service's build and version (GET /version).
 */
@Getter
@Setter
public class AppVersion extends Model {

    private String buildNumber;
    private String gitCommit;
    private String gitBranch;
    private String applicationVersion;
    private String lastRviSync;
}
