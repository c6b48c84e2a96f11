/*
 * Lombok accessors only; createdTime stays a string with no date parsing, and stats uses the
 * per-engine SastScanStatsDto.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * One scan in the list of an application's scans.
 */
@Getter
@Setter
public class SastScanResultDto {
    private String id;
    private String status;
    private String createdTime;
    private SastScanStatsDto stats;
}
