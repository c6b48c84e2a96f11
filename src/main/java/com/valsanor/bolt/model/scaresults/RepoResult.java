/*
 * Immutable Lombok value, built by builder, holding one result's level, type and message.
 */
package com.valsanor.bolt.model.scaresults;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class RepoResult {

  String level;

  String resType;

  String resMsg;
}
