/*
 * Extends the v2 stats class of the same simple name, so the parent is written with its full
 * package; engines adds the per-engine entries.
 */
package com.valsanor.bolt.sast.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Scan statistics as listed with an application's scans: the v2 counts plus the per-engine stats.
 */
@Getter
@Setter
public class SastScanStatsDto extends com.valsanor.bolt.sast.connector.dto.v2.SastScanStatsDto {
    private List<SastEngineStatsDto> engines;
}
