/*
 * Repository metadata attached to findings and finding details, holding only an issue id.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SastRepoMetadataDto {
    private String issueId;
}
