/*
 * Extends SastFunctionCallDto with a description string, and SastDataFlowDto uses it for its
 * steps.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SastFunctionStepDto extends SastFunctionCallDto{
    private String description;
}
