/*
 * Represents one SAST finding with its ids, vulnerability type, severity, suppression state, data
 * flows and remediation. Equality and hash code use only id, so two findings with the same id are
 * equal even if every other field differs. Sorting instead follows severity, so equal-severity
 * findings tie in order without being equal.
 */
package com.valsanor.bolt.model.sast;

import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false, of = {"id"})
public class SastFinding extends Model implements Comparable<SastFinding> {

  private String id;
  private String globalId;
  private String snapshotId;
  private String scanId;
  private String projectId;
  private SastVulnerabilityType type;
  private String typeName;
  private String sarif;
  private SastFindingSeverity severity;
  private String createdTime;
  private Double rating;
  // Fluent accessors are named hasRemediation() rather than isHasRemediation().
  @Accessors(fluent = true)
  private boolean hasRemediation;
  private boolean suppressed;
  private boolean suppressionRequested;
  private boolean suppressionRejected;
  private String suppressionRequestComment;
  private SastFunctionCall sharedStep;
  // Starts as an empty list rather than null.
  private List<SastDataFlow> dataFlows = new ArrayList<>();
  private SastRemediation remediation;
  private CodeWarriorContent codeWarriorContent;

  // False when type is null, so callers need no null check.
  public boolean isDescriptionCwe() {
    return type != null && type.isDescriptionCwe();
  }

  // Takes the text after the last dot of the shared step's file. For example "src/app/Main.java"
  // gives "java". A null shared step, a null file or a name without a dot gives empty.
  public Optional<String> getSinkFileExtension() {
    return Optional.ofNullable(sharedStep).map(SastFunctionCall::getFile)
        .filter(f -> f.contains(".")).map(f -> f.substring(f.lastIndexOf(".") + 1));
  }

  // Delegates to the severity's own ordering. A null argument or a null severity on this finding
  // throws NullPointerException.
  @Override
  public int compareTo(@NonNull SastFinding that) {
    return this.getSeverity().compareTo(that.getSeverity());
  }
}
