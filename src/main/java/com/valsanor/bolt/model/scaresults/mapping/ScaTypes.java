/*
 * Immutable lookup tables mapping string keys to ScaStage values and to nested string-to-string
 * maps.
 */
package com.valsanor.bolt.model.scaresults.mapping;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ScaTypes {
  Map<String, ScaStage> stages;

  Map<String, Map<String, String>> resTypes;
}
