/*
 * Value object for one file to scan: the download link and type are fixed by the constructor,
 * while the filename is the only part that can be set afterwards.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * One file entry of a sourceControlScanRequest: where to download it, its type and its name.
 */
public class SourceControlScanFile {

    private String downloadLink;
    private String type;
    private String filename;

    /**
     * The filename is not a constructor argument and stays null until setFilename is called.
     */
    public SourceControlScanFile(String downloadLink, String type) {
        this.downloadLink = downloadLink;
        this.type = type;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getType() {
        return type;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
