/*
 * Holds one SAST finding and the branch names it applies to, and builds a readable issue title
 * from them. The remaining fields are plain settings whose getters and setters come from Lombok.
 */
package com.valsanor.bolt.model.scan.results.issues.sast;

import com.valsanor.bolt.model.sast.SastFinding;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.ObjectUtils;

@Data
@EqualsAndHashCode(callSuper = false)
public class SastFindingIssue extends SastIssue {

  public static final String SAST_FINDING_ISSUE_TITLE_PREFIX = "Code Security Finding";

  private SastFinding finding;

  private String startTime;
  private String resultsUrl;
  private boolean unifiedPlatform;
  private boolean suppressionEnabled;
  private boolean suppressionRequestEnabled;
  private boolean commentActionsEnabled;
  private boolean codeTrainingEnabled;
  private boolean discussionEnabled;
  private boolean commentInfoEnabled;

  public SastFindingIssue(SastFinding finding,Set<String> branchNames) {
    this.finding = finding;
    this.branchNames = branchNames;
  }

  @Override
  public String createIssueTitle() {
    // Example with every part present: "Code Security Finding: Name (CWE, High Severity) in
    // Foo.java:12 [main,dev]".
    StringBuilder titleBuilder = new StringBuilder();
    titleBuilder.append(SAST_FINDING_ISSUE_TITLE_PREFIX);
    // A null finding yields just the prefix, with no branch list either.
    if (this.finding != null) {
      titleBuilder.append(": ");
      if (this.finding.getType() != null) {
        titleBuilder.append(this.finding.getType().getName());
        titleBuilder.append(" (");
        titleBuilder.append(this.finding.getType().getCweId());
        titleBuilder.append(", ");
        titleBuilder.append(this.finding.getSeverity().getSastApiValue());
        titleBuilder.append(" Severity");
        titleBuilder.append(")");
      }
      if (this.finding.getSharedStep() != null && this.finding.getSharedStep().getFile() != null) {
        // Only the last slash-separated segment is kept: "src/app/Foo.java" splits into three
        // parts and gives "Foo.java", while a path with no slash stays whole.
        String[] filePathSplit = this.finding.getSharedStep().getFile().split("/");
        String fileName = this.finding.getSharedStep().getFile();
        if(filePathSplit.length > 1){
          fileName = filePathSplit[filePathSplit.length - 1];
        }
        titleBuilder.append(" in ");
        titleBuilder.append(fileName);
        titleBuilder.append(":");
        titleBuilder.append(this.finding.getSharedStep().getLine());
      }
      // Branches are comma-joined inside brackets and skipped when the set is null or empty.
      if (ObjectUtils.isNotEmpty(this.branchNames)) {
        titleBuilder.append(this.branchNames.stream().collect(Collectors.joining(",", " [", "]")));
      }
    }
    return titleBuilder.toString();
  }

}
