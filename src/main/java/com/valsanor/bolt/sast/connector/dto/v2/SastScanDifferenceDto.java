/*
 * Holds two lists of findings, new and resolved, filled from the JSON reply to
 * getScanFindingsDifference.
 */
package com.valsanor.bolt.sast.connector.dto.v2;

import com.valsanor.bolt.sast.connector.dto.SastFindingDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Findings that were different from another scan
 */
@Getter
@Setter
public class SastScanDifferenceDto {
    private List<SastFindingDto> newFindings;
    private List<SastFindingDto> resolvedFindings;
}
