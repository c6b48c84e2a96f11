/*
 * Immutable builder-made summary of repository results, with success and failure counts per string
 * key.
 */
package com.valsanor.bolt.model.scaresults;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ScaRepoResults {

  /**
   * Each outer key maps to a list of maps keyed twice more before reaching RepoResult lists.
   */
  Map<String, List<Map<String, Map<String, List<RepoResult>>>>> results;

  Map<String, Integer> totalSuccess;

  Map<String, Integer> totalFail;

  int limited;
}
