/*
 * Lombok bean describing a file to download for a scan, with its type and name.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import lombok.Getter;
import lombok.Setter;

/**
 * One file of a scan request: where to download it, its type (e.g. "SOURCE") and its name.
 */
@Getter
@Setter
public class ConnectorSourceControlScanFileParams extends Model {

    private String downloadLink;
    private String type;
    private String filename;

    /**
     * filename is not a parameter, so it stays null until setFilename is called; there is no
     * no-argument constructor beside this one.
     */
    public ConnectorSourceControlScanFileParams(String downloadLink, String type) {
        this.downloadLink = downloadLink;
        this.type = type;
    }
}
