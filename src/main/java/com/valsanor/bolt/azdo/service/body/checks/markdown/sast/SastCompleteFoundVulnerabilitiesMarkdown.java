/*
 * Builds the pull request check body for a code scan that found issues. It starts with an
 * action-required icon. When the model has no scan results it adds one generic sentence. Otherwise
 * it adds the totals, a one-row table of new findings by severity plus resolved ones, and a
 * results link when there is one. The parent's scan token row closes the body in both cases, and
 * the reported check status is always failed.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.sast;

import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.common.utils.StringUtils;

/**
 * Body of a code scan with findings: the totals, the new findings by severity and the resolved
 * count, with a link to the full results. The pull request status is FAILED.
 */
public class SastCompleteFoundVulnerabilitiesMarkdown extends SastCheckRunMarkdown {
    /**
     * Icon shown at 18 by 18 pixels in front of the first sentence of every body.
     */
    private static String actionRequiredImage = "https://images.example/completed_action_required.png";

    public SastCompleteFoundVulnerabilitiesMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        SastScanResults results = getModel().getScanResults();
        StringBuilder builder = new StringBuilder("<a href=\"#\"><img src='" + actionRequiredImage + "' width=18 height=18></a> ");
        // Without scan results no counts can be shown, so only the generic sentence is written.
        if (results == null) {
            builder.append("The Code Security Check found vulnerabilities.\n");
        } else {
            // Called before any count below is read, so the sentence and the table use the counts
            // it leaves on the results.
            results.updateFindingCounts();
            builder.append("The Code Security Check found ").append(results.getTotalVulnerabilities())
                    .append(" findings in ").append(results.getTestedFiles()).append(" tested files.\n\n");
            // Header, separator and one data row. For example, 3 new findings (1 high, 2 medium, 0
            // low) and 4 resolved give the row "| 3 | 1 | 2 | 0 | 4 |".
            builder.append("| New findings | High | Medium | Low | Resolved |\n")
                    .append("| ------------ | ---- | ------ | --- | -------- |\n")
                    .append("| ").append(results.getNewFindingsCount())
                    .append(" | ").append(results.getHighSeverityNewFindings())
                    .append(" | ").append(results.getMediumSeverityNewFindings())
                    .append(" | ").append(results.getLowSeverityNewFindings())
                    .append(" | ").append(results.getResolvedFindingsCount()).append(" |\n");
            // The link is added only when the URL has non-whitespace text, so an empty link is
            // never rendered.
            if (StringUtils.isNotBlankOrWhitespace(results.getResultsUrl())) {
                builder.append("\n[View the full results](").append(results.getResultsUrl()).append(")\n");
            }
        }
        builder.append("\n<br>\n").append(createScanTokenRow());
        return builder.toString();
    }

    @Override
    public AzdoPullRequestCheckStatusType getPullRequestCheckStatus() {
        // Failed whatever the counts, even when the table shows zero new findings.
        return AzdoPullRequestCheckStatusType.FAILED;
    }
}
