/*
 * Wraps the list of finding detail records that getFindingsDetails returns.
 */
package com.valsanor.bolt.sast.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SastFindingsDetailsDto {
    private List<SastFindingDetailsDto> findings;
}
