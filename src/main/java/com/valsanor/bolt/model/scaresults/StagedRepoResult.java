/*
 * Immutable builder-made pairing of a list of RepoResult entries with one ScaStage.
 */
package com.valsanor.bolt.model.scaresults;

import com.valsanor.bolt.model.scaresults.mapping.ScaStage;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class StagedRepoResult {

  List<RepoResult> repoResults;

  ScaStage stage;
}
