/*
 * Immutable value built through Lombok's builder, holding the pm string and three lists of
 * pre-step builder steps.
 */
package com.valsanor.bolt.model.scaresults.psb;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class PreStepBuilderPackageManagerError {
    private String pm;
    private List<PreStepBuilderStep> connectivity;
    private List<PreStepBuilderStep> registryConfig;
    private List<PreStepBuilderStep> preStep;
}
