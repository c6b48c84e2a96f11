/*
 * Builds a summary title for a whole repository's code security scan from its high severity count,
 * its total count and the first branch name.
 */
package com.valsanor.bolt.model.scan.results.issues.sast;

import com.valsanor.bolt.model.sast.SastScanResults;

import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.ObjectUtils;

@Data
public class SastRepoIssue extends SastIssue {

    public static final String SAST_REPO_ISSUE_TITLE_PREFIX = "Code Security Report";

    private SastScanResults scanResults;

    public SastRepoIssue(SastScanResults scanResults, Set<String> branchNames) {
        this.scanResults = scanResults;
        this.branchNames = branchNames;
    }

    @Override
    public String createIssueTitle() {
        StringBuilder titleBuilder = new StringBuilder();
        titleBuilder.append(SAST_REPO_ISSUE_TITLE_PREFIX);
        if (scanResults != null) {
            titleBuilder.append(": ");
            // For 3 high and 10 total findings on branch main, the title is "Code Security Report:
            // 3 high severity findings, 10 total findings [main]". With zero high, only the total
            // part follows the colon.
            long highRiskCount = scanResults.getHighSeverityFindings();
            if (highRiskCount > 0) {
                titleBuilder.append(highRiskCount);
                titleBuilder.append(" high severity findings");
            }

            if (scanResults.getTotalVulnerabilities() != null) {
                if (highRiskCount > 0) {
                    titleBuilder.append(", ");
                }

                titleBuilder.append(scanResults.getTotalVulnerabilities());
                titleBuilder.append(" total findings");
            }

            if (ObjectUtils.isNotEmpty(this.branchNames)) {
                titleBuilder.append(" [");
                // Only one branch is shown even when several are set, and which one depends on the
                // set's iteration order.
                titleBuilder.append(this.branchNames.stream().findFirst().orElse(""));
                titleBuilder.append("]");
            }
        }

        return titleBuilder.toString();
    }
}
