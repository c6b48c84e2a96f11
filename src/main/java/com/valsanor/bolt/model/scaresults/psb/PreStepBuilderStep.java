/*
 * Immutable Lombok value; when the builder leaves fields out, success is false and the three
 * strings are null, so such a step reads as failed.
 */
package com.valsanor.bolt.model.scaresults.psb;

import lombok.Builder;
import lombok.Value;

/**
 * One pre-step builder step of a package manager: whether it succeeded, and for a failed step
 * its error type, message and the registry or file it concerns (ref).
 */
@Value
@Builder
public class PreStepBuilderStep {
    private boolean success;
    private String errorType;
    private String errorMessage;
    private String ref;
}
