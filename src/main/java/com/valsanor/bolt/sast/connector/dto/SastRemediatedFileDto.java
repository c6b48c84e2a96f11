/*
 * Lombok generates the accessors, and SastRemediationMapper copies all four fields into a
 * SastRemediatedFile, so a field added here must be added there too.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * One file of a remediation: its path and its content before and after the fix.
 */
@Getter
@Setter
public class SastRemediatedFileDto {
    private String path;
    private String url;
    private String originalContent;
    private String remediatedContent;
}
