/*
 * Data model for one finding: its scan, project, type, severity, suppression state, data flows and
 * remediation. Lombok generates getters and setters. Equality and hashing use only id, and the
 * natural ordering compares findings by severity.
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

@EqualsAndHashCode(of = "id")
@Getter
@Setter
public class SastFinding extends Model implements Comparable<SastFinding> {
  private String id;
  private String globalId;
  private String scanId;
  private String projectId;
  private SastVulnerabilityType type;
  private String typeName;
  private String sarif;
  private SastFindingSeverity severity;
  private String createdTime;
  private Double rating;
  /**
   * With fluent accessors, the getter and setter are both named hasRemediation instead of
   * isHasRemediation and setHasRemediation.
   */
  @Accessors(fluent = true)
  private boolean hasRemediation;

  private boolean suppressed;
  private boolean suppressionRequested;
  private boolean suppressionRejected;

  private String suppressionRequestComment;

  private SastFunctionCall sharedStep; // sink

  private List<SastDataFlow> dataFlows = new ArrayList<>();
  private SastRemediation remediation;
  private CodeWarriorContent codeWarriorContent;

  /**
   * Whether the vulnerability type is described by a CWE; false when no type is set.
   */
  public boolean isDescriptionCwe() {
    return type != null && type.isDescriptionCwe();
  }

  /**
   * Takes the text after the last dot of the sink's file, so "src/Main.java" gives "java". The
   * result is empty when there is no sink, its file is null, or the file has no dot.
   */
  public Optional<String> getSinkFileExtension() {
    return Optional.ofNullable(sharedStep)
        .map(SastFunctionCall::getFile)
        .filter(f -> f.contains("."))
        .map(f -> f.substring(f.lastIndexOf(".") + 1));
  }

  /**
   * Follows the declaration order of the severity enum, and throws NullPointerException when
   * either severity is null.
   */
  @Override
  public int compareTo(@NonNull SastFinding that) {
    return this.getSeverity().compareTo(that.getSeverity());
  }
}
