package com.valsanor.bolt.sast.connector.dto.v2;

import lombok.Getter;
import lombok.Setter;

/**
 * Contains metadata about a SAST scan
 */
@Getter
@Setter
public class SastScanStatsDto {
    /**
     * Boxed Longs stay null when unset, where primitives would default to zero.
     */
    private Long highSeverityFindingsCount;
    private Long findingsCount;
    private Long testedFiles;
}
