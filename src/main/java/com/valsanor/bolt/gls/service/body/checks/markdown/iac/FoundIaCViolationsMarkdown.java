/*
 * Renders the IaC check body when violations exist, always with status failed. It writes a
 * headline with the full count and, when some alerts must be dropped, a partial-results note. Then
 * comes a Markdown table of the kept violations ordered by unique key, closed by the scan token
 * row. The model supplies both the violation list and how many alerts to drop.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.iac;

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

        // Number of violations left out of the table; the headline still counts all of them.
        int numberOfAlertsToIgnore = model.getNumberOfAlertsToIgnore();
        int totalLicenseViolations = model.getIacViolations().size();

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<a href=\"#\">")
                .append("<img src='https://resources.acme.example/completed_action_required.png' width=18 height=18>")
                .append("</a> ")
                .append("The IaC Check found ").append(totalLicenseViolations).append(" violations.");

        // The partial-results note appears only when alerts are dropped. For example, 40
        // violations with 15 to ignore gives 40 in the headline and 25 displayed.
        if (numberOfAlertsToIgnore > 0) {
            stringBuilder.append("\n> Partial results (")
                    .append(totalLicenseViolations - numberOfAlertsToIgnore).append(" violations)")
                    .append(" are displayed below due to a content size limitation in GitHub. To view information on the remaining IaC violations, navigate to the issues tab.<br>\n\n");
        }

        stringBuilder.append("<br>\n\n | :no_entry: Violation Details  | File Type | File |\n");

        stringBuilder.append("| -------------  |-------------|-------------|\n");
        // The sort comes before the loop, so rows taken by index follow unique-key order.
        model.getIacViolations().sort(Comparator.comparing(IaCIssue::getUniqueKey));
        // Rows are taken from the front of the sorted list, so the alerts last by unique key are
        // the ones left out. If the ignore count reaches the list size, no rows are written.
        for (int i = 0; i < totalLicenseViolations - numberOfAlertsToIgnore; i++) {
            IaCIssue iacViolation = model.getIacViolations().get(i);
            stringBuilder.append("| ").append(iacViolation.getName()).append(" | ")
                    .append(iacViolation.getCheckType()).append(" | ")
                    .append(iacViolation.getFilepath()).append(":[").append(IaCIssue.computeLineRange(iacViolation.getLineRange())).append("]").append(" |")
                    .append("\n");
        }
        stringBuilder.append("\n<br>\n").append(createScanTokenRow());

        return stringBuilder.toString();
    }

    @Override
    public String getStatus() {
        return "failed";
    }
}
