/*
 * Lombok bean describing one requested scan; the strings are null and the two booleans false until
 * set.
 */
package com.valsanor.bolt.model.settings.manual.scan;

import lombok.Getter;
import lombok.Setter;

/**
 * One repository to scan on request, as given in the manual scan file or the manual scan API.
 * commitUrl and lastCommit are filled while the scan is prepared.
 */
@Getter
@Setter
public class RepositoryToScan {

    /**
     * "owner/repository".
     */
    private String fullName;
    /**
     * Blank means the default branch.
     */
    private String branchName;
    /**
     * Blank means the last commit of the branch.
     */
    private String commitId;
    private String commitUrl;
    /**
     * "SAST" for a SAST scan; anything else scans dependencies.
     */
    private String scanType;
    private boolean uploadScannerLogs;
    /**
     * Lombok generates isLastCommit and setLastCommit; false unless set.
     */
    private boolean lastCommit;

    /**
     * Extra name for the same flag that Lombok's isUploadScannerLogs reads; false unless set.
     */
    public boolean shouldUploadScannerLogs() {
        return uploadScannerLogs;
    }
}
