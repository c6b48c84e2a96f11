/*
 * Wraps the list of files passed to getRemediationForFinding.
 */
package com.valsanor.bolt.sast.connector.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class SastFindingFilesDto {
    private List<SastFindingFileDto> files;

    /**
     * Starts with an empty list so callers can add files without a null check.
     */
    public SastFindingFilesDto() {
		this.files = new ArrayList<>();
	}
}
