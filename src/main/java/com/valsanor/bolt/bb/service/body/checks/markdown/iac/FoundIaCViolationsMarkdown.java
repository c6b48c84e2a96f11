/*
 * Builds the check-run body when IaC violations are found. It writes a summary with the total
 * count and a partial-results notice when some alerts must be left out. It then sorts the model's
 * violation list and writes one HTML table row per displayed violation, ending with the scan-token
 * row. The description counts every violation, including any left out of the table.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown.iac;

import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;
import com.valsanor.bolt.model.scan.results.issues.iac.violations.IaCIssue;

import java.util.Comparator;

/**
 * Publishing a check-run with IaC violations found markdown data.
 */
public class FoundIaCViolationsMarkdown extends IaCViolationCheckRunMarkdown {

    public FoundIaCViolationsMarkdown(IaCViolationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        IaCViolationCheckRunPublishModel model = (IaCViolationCheckRunPublishModel) this.checkRunPublishModel;
        // This is how many violations, counted from the end of the sorted list, are left out of
        // the table.
        int numberOfAlertsToIgnore = model.getNumberOfAlertsToIgnore();
        // Despite its name, this holds the number of IaC violations, and the summary line reports
        // it as the total.
        int totalLicenseViolations = model.getIacViolations().size();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
            .append("<div>")
            .append("<a href=\"#\"><img src='https://assets.example/completed_action_required.png' width=18 height=18></a> ")
            .append("The IaC Check found ")
            .append(totalLicenseViolations)
            .append(" violations.");

        // The notice appears only when something is left out. For example, with 120 violations and
        // 20 to ignore, it reads "Partial results (100 violations)".
        if (numberOfAlertsToIgnore > 0) {
            stringBuilder.append("\n> Partial results (")
                .append(totalLicenseViolations - numberOfAlertsToIgnore)
                .append(" violations) are displayed below due to a content size limitation in GitHub. To view " +
                    "information on the remaining IaC violations, navigate to the issues tab.<br>\n\n");
        }

        stringBuilder.append("<br><br>");

        // open details table
        stringBuilder.append("<table style='border:1px; border-spacing:0; border-collapse:collapse;'>");

        stringBuilder.append(
            "<tr><th style=\"border:1px solid grey; padding:6px 13px;\"> \u26d4 Violation Details </th " +
                "style=\"border:1px " +
                "solid grey;\"><th style=\"border:1px solid grey;\"> File Type </th><th style=\"border:1px solid " +
                "grey;\"> File </th></tr>"
        );

        // sort the violations list by unique key
        model.getIacViolations().sort(Comparator.comparing(IaCIssue::getUniqueKey));

        // The list was sorted by unique key just above, in place on the model's own list. The loop
        // therefore keeps the first size-minus-ignored violations in key order and drops the last
        // ones. With 120 and 20, rows for indexes 0 to 99 are written.
        for (int i = 0; i < (totalLicenseViolations - numberOfAlertsToIgnore); i++) {
            IaCIssue iacViolation = model.getIacViolations().get(i);

            // Each row holds the violation name, its check type, and the file path followed by the
            // bracketed range that IaCIssue.computeLineRange gives for the issue's line range.
            stringBuilder.append("<tr>")
                .append("<td style=\"border:1px solid grey; padding:6px 13px;\">")
                .append(iacViolation.getName())
                .append("</td>")
                .append("<td style=\"border:1px solid grey; padding:6px 13px;\">")
                .append(iacViolation.getCheckType())
                .append("</td>")
                .append("<td style=\"border:1px solid grey; padding:6px 13px;\">")
                .append(iacViolation.getFilepath())
                .append(":[")
                .append(IaCIssue.computeLineRange(iacViolation.getLineRange()))
                .append("]")
                .append("</td>")
                .append("</tr>");
        }

        // close details table
        stringBuilder.append("</table>");
        stringBuilder.append("<br>");
        // This body uses the scan-token row, while the manual-scan and configuration-change bodies
        // use the support-token row.
        stringBuilder.append(createScanTokenRow());
        stringBuilder.append("</div>");

        return stringBuilder.toString();
    }

    @Override
    public String getStatus() {
        return "FAILED";
    }

    @Override
    public String getDescription() {
        IaCViolationCheckRunPublishModel model = (IaCViolationCheckRunPublishModel) checkRunPublishModel;
        // The count comes from the full list, so 120 violations with 20 ignored still reads "120
        // IaC violations detected".
        return model.getIacViolations().size() + " IaC violations detected";
    }

    @Override
    public String getType() {
        return "iac";
    }

}
