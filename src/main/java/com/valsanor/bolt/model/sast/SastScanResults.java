/*
 * Carries one SAST scan's data together with the options used to publish it. The count fields are
 * derived, not built: updateFindingCounts recomputes them from newFindings and resolvedFindings.
 * It must therefore be called after those lists are set or changed, or the counts keep their
 * earlier values (0 after build unless the builder set them). Only the builder's all-argument
 * constructor exists, so every instance starts from builder().
 */
package com.valsanor.bolt.model.sast;

import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The results of one SAST scan as published to the SCM: the scan's findings, the findings new and
 * resolved relative to the base branch scan, and the comment and suppression options that apply
 * to the repository. Built with builder() from the scan; the rest is set while publishing.
 */
@Getter
@Setter
@Builder
public class SastScanResults extends Model {
    private String id;
    private String name;
    private String status;
    private String message;
    private String projectId;
    private String startTime;
    private List<String> languages;
    private Long testedFiles;
    private Long totalVulnerabilities;
    private Long highSeverityFindings;
    private String branchType;

    /**
     * Three separate lists: findings is the whole scan, while newFindings and resolvedFindings are
     * the comparison results that the counts are taken from.
     */
    private List<SastFinding> findings;
    private List<SastFinding> newFindings;
    private List<SastFinding> resolvedFindings;
    private List<SastVulnerabilityOverview> vulnerabilityOverviews;
    /**
     * Global ids of the findings suppressed in this scan.
     */
    private Set<String> suppressedFindings;
    /**
     * True for the first scan of a base branch: nothing to compare with, so nothing is new.
     */
    private boolean initialScan;
    /**
     * Fluent accessors: hasRemediations() reads the flag, hasRemediations(true) sets it.
     */
    @Accessors(fluent = true)
    private boolean hasRemediations;

    private String resultsUrl;
    private List<String> suppressionReasons;
    private boolean unifiedPlatform;
    private boolean suppressionEnabled;
    private boolean suppressionRequestEnabled;
    private boolean commentActionsEnabled;
    private boolean commentInfoEnabled;
    private boolean discussionEnabled;
    private boolean codeTrainingEnabled;
    private boolean issuePerFinding;

    /**
     * Written by updateFindingCounts; any value set directly or through the builder is overwritten
     * by the next recount.
     */
    private int newFindingsCount;
    private int resolvedFindingsCount;
    private int highSeverityNewFindings;
    private int mediumSeverityNewFindings;
    private int lowSeverityNewFindings;

    /**
     * Recounts the new and resolved findings, and the new ones per severity. Null lists count as
     * empty.
     */
    public void updateFindingCounts() {
        // Uses an immutable empty list in place of null, so a missing newFindings gives zero for
        // the total and for every severity.
        List<SastFinding> newList = newFindings == null ? List.of() : newFindings;
        newFindingsCount = newList.size();
        resolvedFindingsCount = resolvedFindings == null ? 0 : resolvedFindings.size();
        // Each severity is counted in its own pass. A finding with any other severity, or none,
        // adds to newFindingsCount but to none of the three. Example: new findings HIGH, HIGH, LOW
        // and one with null severity give a total of 4, high 2, medium 0 and low 1.
        highSeverityNewFindings = countNew(newList, SastFindingSeverity.HIGH);
        mediumSeverityNewFindings = countNew(newList, SastFindingSeverity.MEDIUM);
        lowSeverityNewFindings = countNew(newList, SastFindingSeverity.LOW);
    }

    private static int countNew(List<SastFinding> newList, SastFindingSeverity severity) {
        // Enum constants are compared by identity, and the long from count() is cast to int.
        return (int) newList.stream().filter(f -> f.getSeverity() == severity).count();
    }
}
