/*
 * Per-engine totals; the int fields default to zero when unset.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SastEngineStatsDto {

    private int id;
    private int totalFiles;
    private int totalLines;

}
