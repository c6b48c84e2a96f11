/*
 * Renders the IaC result when violations exist: a headline with the total count, an optional
 * partial-results note, and a table of violations sorted by unique key and capped by the model's
 * ignore count. The pull-request status and the commit state are both FAILED, and the commit
 * description repeats the total count.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.iac;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitStateType;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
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
        // This many violations are left out at the end of the table; zero shows every row.
        int numberOfAlertsToIgnore = model.getNumberOfAlertsToIgnore();

        int totalLicenseViolations = model.getIacViolations().size();
        StringBuilder builder = new StringBuilder();
        builder.append("<a href=\"#\"><img src='https://images.example/completed_action_required.png' width=18 height=18></a> ").append("The IaC Check found ").append(totalLicenseViolations).append(" violations.");

        // Example: 40 violations with 15 to ignore produce a note saying 25 violations are
        // displayed.
        if (numberOfAlertsToIgnore > 0) {
            builder.append("\n> Partial results (").append(totalLicenseViolations - numberOfAlertsToIgnore).append(" violations) are displayed below due to a content size limitation in AZDO. To view information on the remaining IaC violations, navigate to the issues tab.").append("<br>\n\n");
        }
        builder.append("<br>\n\n | :no_entry: Violation Details  | File Type | File |\n")
                .append("| -------------  |-------------|-------------|\n");

        // Sorts the model's own list in place. The rows kept by the cap are therefore the first
        // ones by unique key, and later reads of the list see this order.
        model.getIacViolations().sort(Comparator.comparing(IaCIssue::getUniqueKey));
        // The loop stops at total minus ignored, so the last entries after sorting are dropped.
        for (int i = 0; i < totalLicenseViolations - numberOfAlertsToIgnore; i++) {
            IaCIssue iacViolation = model.getIacViolations().get(i);
            // Each row puts the line range from IaCIssue.computeLineRange in square brackets after
            // the file path.
            builder.append("| ").append(iacViolation.getName()).append(" | ").append(iacViolation.getCheckType()).append(" | ").append(iacViolation.getFilepath()).append(":[").append(IaCIssue.computeLineRange(iacViolation.getLineRange())).append("]").append(" |").append("\n");
        }

        builder.append("\n<br>\n").append(createScanTokenRow());

        return builder.toString();
    }

    @Override
	public AzdoPullRequestCheckStatusType getPullRequestCheckStatus()
	{
		return AzdoPullRequestCheckStatusType.FAILED;
	}
    
    @Override
    protected AzdoCommitStateType getAzdoCommitStateType()
    {
        return AzdoCommitStateType.FAILED;
    }

    @Override
    protected String getCommitStatusDescription()
    {
        // Counts every violation, including the ones left out of the table.
        IaCViolationCheckRunPublishModel model = (IaCViolationCheckRunPublishModel) checkRunPublishModel;
        int totalIaCViolations = model.getIacViolations().size();
        return "IaC violations detected: " + totalIaCViolations;
    }
}
