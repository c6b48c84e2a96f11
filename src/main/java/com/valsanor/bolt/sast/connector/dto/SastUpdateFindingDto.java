/*
 * Built with the Lombok builder; suppressed is false and suppressionReason null when the builder
 * does not set them.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Payload of SastConnector.updateFinding (PATCH).
 */
@Builder
@Getter
@Setter
public class SastUpdateFindingDto {
    private boolean suppressed;
    private String suppressionReason;
}
