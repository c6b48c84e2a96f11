/*
 * Immutable Lombok value with private final fields, getters, equals and hashCode, created through
 * builder().
 */
package com.valsanor.bolt.model.scaresults.mapping;

import lombok.Builder;
import lombok.Value;

/**
 * One step of an SCA scan as shown in the scan details report. name is inserted into the
 * response-type messages, header is shown in the Step column, and order sorts the steps of a path.
 */
@Value
@Builder
public class ScaStage {

  String name;

  String header;

  int order;
}
