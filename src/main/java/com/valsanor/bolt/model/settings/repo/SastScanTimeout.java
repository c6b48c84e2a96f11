/*
 * Holds the per-scan, per-language and per-file timeout limits, each defaulting to zero.
 */
package com.valsanor.bolt.model.settings.repo;

import lombok.Data;

@Data
public class SastScanTimeout {
    private Integer perScan = 0;
    private Integer perLanguage = 0;
    private Integer perFile = 0;
}
