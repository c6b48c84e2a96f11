/*
 * Payload that updateFindingRepoMetadata sends, holding one issue id and created through Lombok's
 * builder.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class SastFindingRepoMetadataDto {
    private String issueId;
}
