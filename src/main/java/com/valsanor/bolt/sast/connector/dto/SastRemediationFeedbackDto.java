/*
 * Built with the Lombok builder; positive is false when the builder does not set it.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Payload of SastConnector.saveRemediationFeedback.
 */
@Builder
@Getter
@Setter
public class SastRemediationFeedbackDto {
    private boolean positive;
}
