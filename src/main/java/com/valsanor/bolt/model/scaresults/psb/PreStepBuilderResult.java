/*
 * Immutable Lombok value created with builder(); result is null if the builder leaves it out, so
 * readers need a null check before iterating.
 */
package com.valsanor.bolt.model.scaresults.psb;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * Pre-step builder results of a scan, one entry per package manager. Read from the scan message
 * as JSON.
 */
@Value
@Builder
public class PreStepBuilderResult {
    private List<PreStepBuilderPackageManagerError> result;
}
