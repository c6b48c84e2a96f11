/*
 * Builds a one-line title for a code security finding from its type, CWE id, severity, source file
 * and line, and the branches it was seen on. The finding comes in through the constructor, and the
 * branch sets and flags are filled through Lombok setters before createIssueTitle reads them.
 */
package com.valsanor.bolt.model.scan.results.issues.sast;

import com.valsanor.bolt.model.sast.SastFinding;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Equality and hash code cover only fields declared here; SastIssue fields such as branchNames are
 * not compared.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class SastFindingIssue extends SastIssue {
    public static final String SAST_FINDING_ISSUE_TITLE_PREFIX = "Code Security Finding";

    private SastFinding finding;

    private String issueId;
    private String startTime;
    private String resultsUrl;
    protected Set<String> featureBranchNames;
    private boolean onFeatureBranch;
    private List<String> suppressionReasons;

    private boolean unifiedPlatform;
    private boolean suppressionEnabled;
    private boolean suppressionRequestEnabled;
    private boolean commentActionsEnabled;
    private boolean codeTrainingEnabled;
    private boolean discussionEnabled;
    private boolean commentInfoEnabled;

    public SastFindingIssue(SastFinding finding) {
        super();
        this.finding = finding;
        // Starting with an empty set means the title counts zero feature branches until some are
        // added.
        this.featureBranchNames = new HashSet<>();
    }

    @Override
    public String createIssueTitle() {
        StringBuilder titleBuilder = new StringBuilder();
        titleBuilder.append(SAST_FINDING_ISSUE_TITLE_PREFIX);

        // With no finding the title is just the prefix, with no colon.
        if (finding != null) {
            titleBuilder.append(": ");

            if (finding.getType() != null) {
                titleBuilder.append(finding.getType().getName());
                titleBuilder.append(" (");
                titleBuilder.append(finding.getType().getCweId());
                titleBuilder.append(", ");
                titleBuilder.append(finding.getSeverity().getSastApiValue());
                titleBuilder.append(" Severity");
                titleBuilder.append(")");
            }

            if (finding.getSharedStep() != null && finding.getSharedStep().getFile() != null) {
                String[] filePathSplit = finding.getSharedStep().getFile().split("/");
                String fileName = finding.getSharedStep().getFile();
                if (filePathSplit.length > 1) {
                    fileName = filePathSplit[filePathSplit.length - 1];
                }

                titleBuilder.append(" in ");
                titleBuilder.append(fileName);
                titleBuilder.append(":");
                titleBuilder.append(finding.getSharedStep().getLine());
            }

            // A null or empty set counts as zero, so a set replaced with null through the setter
            // still yields a title.
            int featureCount = ObjectUtils.isNotEmpty(featureBranchNames) ? featureBranchNames.size() : 0;
            if (ObjectUtils.isNotEmpty(branchNames) || featureCount > 0) {
                String branchPart = ObjectUtils.isNotEmpty(branchNames) ? String.join(",", branchNames) : "";

                // With branchNames main and dev plus two feature branches this reads "main,dev +2
                // feature branches"; with no plain branches and one feature branch it reads "1
                // feature branch".
                if (featureCount > 0) {
                    String suffix = featureCount == 1 ? " feature branch" : " feature branches";

                    if (!branchPart.isEmpty()) {
                        branchPart = branchPart + " +" + featureCount + suffix;
                    } else {
                        branchPart = featureCount + suffix;
                    }
                }

                titleBuilder.append(" [" ).append(branchPart).append("]");
            }
        }

        return titleBuilder.toString();
    }
}
