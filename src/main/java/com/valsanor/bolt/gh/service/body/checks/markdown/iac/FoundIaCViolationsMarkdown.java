/*
 * Builds the body for an IaC check that found violations. It writes a header with the total count
 * and, when some alerts must be dropped, a partial-results notice. It then writes a markdown table
 * of violations sorted by unique key and ends with the scan token row. The status is completed and
 * the conclusion is failure.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.iac;

import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;
import com.valsanor.bolt.model.scan.results.issues.iac.violations.IaCIssue;

import java.util.Comparator;

public class FoundIaCViolationsMarkdown extends IaCViolationCheckRunMarkdown {

    public FoundIaCViolationsMarkdown(IaCViolationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        IaCViolationCheckRunPublishModel model = (IaCViolationCheckRunPublishModel) checkRunPublishModel;
        // This many violations are left out of the table; the header still counts them.
        int numberOfAlertsToIgnore = model.getNumberOfAlertsToIgnore();

        // The full list size drives both the header count and the loop bound below.
        int totalLicenseViolations = model.getIacViolations().size();

        StringBuilder builder = new StringBuilder();
        // header
        builder.append("<a href=\"#\"><img src='https://assets.example/completed_action_required.png' width=18 height=18></a> ")
                .append("The IaC Check found ").append(totalLicenseViolations).append(" violations.");

        // Example: 120 violations with 20 ignored prints the notice with 100 violations shown.
        if (numberOfAlertsToIgnore > 0) {
            builder.append("\n> Partial results (").append(totalLicenseViolations - numberOfAlertsToIgnore).append(" violations) are displayed below due to a content size limitation in GitHub. To view information on the remaining IaC violations, navigate to the issues tab.<br>\n\n");
        }

        // content
        // expected output is:
        /*
        <br>
           | :no_entry: Violation Details  | File Type | File |
           | -------------  |-------------|-------------|
           | ${name} | ${checkType} | ${filepath}:[${lineRange}] |
         */
        builder.append("<br>\n\n | :no_entry: Violation Details  | File Type | File |\n")
                .append("| -------------  |-------------|-------------|\n");

        // adding allowed number of violations (depending on ignored alerts)
        // sorting IaC violations by Unique Key field
        model.getIacViolations().sort(Comparator.comparing(IaCIssue::getUniqueKey));
        // Rows come from the start of the sorted order, so the omitted violations are the ones
        // with the largest unique keys. If the ignore count exceeded the total, the bound would be
        // negative and no rows would be added.
        for (int i = 0; i < totalLicenseViolations - numberOfAlertsToIgnore; i++) {
            IaCIssue iacViolation = model.getIacViolations().get(i);
            // Each row is name, check type, and the file path followed by a bracketed line range
            // from IaCIssue.computeLineRange.
            builder.append("| ").append(iacViolation.getName()).append(" | ")
                    .append(iacViolation.getCheckType()).append(" | ").append(iacViolation.getFilepath()).append(":[")
                    .append(IaCIssue.computeLineRange(iacViolation.getLineRange())).append("]").append(" |")
                    .append("\n");
        }

        // This body ends with the scan token row instead of the support token row used by the sync
        // and configuration bodies.
        builder.append("\n<br>\n")
                .append(createScanTokenRow());
        return builder.toString();
    }

    @Override
    public String getConclusion() {
        return "failure";
    }

    @Override
    public String getStatus() {
        return "completed";
    }
}
