/*
 * SastRemediationMapper copies id and message and turns each remediated file into a model file; a
 * null file list maps to no files.
 */
package com.valsanor.bolt.sast.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Response of SastConnector.getRemediationForFinding: the remediation id, its description and the remediated files.
 */
@Getter
@Setter
public class SastRemediationDto {
    private String id;
    private String message;
    private List<SastRemediatedFileDto> remediatedFiles;
}
