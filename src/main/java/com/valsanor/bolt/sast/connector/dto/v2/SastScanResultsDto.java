/*
 * Holds one scan's findings and vulnerability types, filled from the reply that getResultsForScan
 * fetches with the extended timeout.
 */
package com.valsanor.bolt.sast.connector.dto.v2;

import com.valsanor.bolt.sast.connector.dto.SastFindingDto;
import com.valsanor.bolt.sast.connector.dto.SastVulnerabilityTypeDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Contains all scan findings and vulnerability types
 */
@Getter
@Setter
public class SastScanResultsDto {
    private List<SastFindingDto> findings;
    private List<SastVulnerabilityTypeDto> vulnerabilityTypes;
}
