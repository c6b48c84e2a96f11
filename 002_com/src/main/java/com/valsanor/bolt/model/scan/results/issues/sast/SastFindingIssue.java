/*
 * Builds a one-line issue title for a single code security finding. It holds the finding and the
 * inherited branch names given to the constructor. createIssueTitle appends the finding's type,
 * severity, shared step file and line, and the branches, adding each part only when its source is
 * present. The other fields travel with the issue as plain data, and Lombok's @Data generates
 * their accessors, equals, hashCode and toString.
 */
package com.valsanor.bolt.model.scan.results.issues.sast;

import com.valsanor.bolt.model.sast.SastFinding;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.ObjectUtils;

@Data
public class SastFindingIssue extends SastIssue {

    /**
     * Every title starts with this text, and a null finding leaves it as the whole title.
     */
    public static final String SAST_FINDING_ISSUE_TITLE_PREFIX = "Code Security Finding";

    private SastFinding finding;

    private String startTime;

    private String resultsUrl;

    private boolean unifiedPlatform;

    private boolean suppressionEnabled;

    private boolean suppressionRequestEnabled;

    public SastFindingIssue(SastFinding finding, Set<String> branchNames) {
        this.finding = finding;
        this.branchNames = branchNames;
    }

    @Override
    public String createIssueTitle() {
        StringBuilder titleBuilder = new StringBuilder();
        titleBuilder.append(SAST_FINDING_ISSUE_TITLE_PREFIX);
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

            if (ObjectUtils.isNotEmpty(this.branchNames)) {
                // Joins every branch in the set's iteration order, so {main, dev} may add "
                // [main,dev]". An empty or null set adds nothing.
                titleBuilder.append(this.branchNames.stream().collect(Collectors.joining(",", " [", "]")));
            }
        }

        return titleBuilder.toString();
    }
}
