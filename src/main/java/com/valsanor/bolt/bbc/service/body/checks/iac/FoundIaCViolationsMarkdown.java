/*
 * Renders failed IaC results as a markdown table, one row per violation with its name, check type
 * and file location. When the model asks for some alerts to be ignored because of size limits, the
 * header still reports the full count, a note gives the shown count, and only the first part of
 * the sorted list is printed.
 */
package com.valsanor.bolt.bbc.service.body.checks.iac;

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
        // Number of violations to leave out of the table; rows are dropped from the end of the
        // sorted list.
        int numberOfAlertsToIgnore = model.getNumberOfAlertsToIgnore();
        // Full count of IaC violations, used in the header before any are dropped.
        int totalLicenseViolations = model.getIacViolations().size();
        StringBuilder builder = new StringBuilder();
        builder.append(":no_entry:").append(" The IaC Check found ")
                .append(totalLicenseViolations).append(" violations.");
        // Example: 12 violations with 4 to ignore produces "found 12 violations" followed by
        // "Partial results (8 violations)".
        if (numberOfAlertsToIgnore > 0) {
            builder.append("\n> Partial results (")
                    .append(totalLicenseViolations - numberOfAlertsToIgnore)
                    .append(" violations) are displayed below due to a content size limitation in GitHub. " +
                            "To view information on the remaining IaC violations, navigate to the issues tab.\n\n\n");
        }
        builder.append("\n\n\n | ").append(":no_entry:").append(" Violation Details  | File Type | File |\n")
                .append("| -------------  |-------------|-------------|\n");

        // Sorting by unique key makes the row order stable, so the same violations are the ones
        // left out on each run; this sorts the model's list in place.
        model.getIacViolations().sort(Comparator.comparing(IaCIssue::getUniqueKey));

        // With 12 violations and 4 ignored, the loop prints indices 0 to 7; if the ignore count
        // were equal to or larger than the size, no rows would be printed.
        for (int i = 0; i < totalLicenseViolations - numberOfAlertsToIgnore; i++) {
            IaCIssue iacViolation = model.getIacViolations().get(i);
            // The file cell pairs the path with the line range formatted by
            // IaCIssue.computeLineRange, written inside square brackets after a colon.
            builder.append("| ").append(iacViolation.getName()).append(" | ").append(iacViolation.getCheckType()).append(" | ")
                    .append(iacViolation.getFilepath()).append(":[")
                    .append(IaCIssue.computeLineRange(iacViolation.getLineRange())).append("]")
                    .append(" |").append("\n");
        }
        builder.append("\n\n\n").append(createScanTokenRow());
        return builder.toString();
    }

    @Override
    public String getStatus() {
        return "FAILED";
    }

}
