/*
 * Builds the body for a repository's first completed scan. It reports the total finding count as
 * legacy findings, says where they can be reviewed, and ends with the scan token row. The
 * conclusion is "neutral", so the first scan neither passes nor fails the check.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;
import com.valsanor.bolt.model.sast.SastScanResults;

public class SastInitialScanMarkdown extends SastCheckRunMarkdown {
    public SastInitialScanMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        SastCheckRunPublishModel scanResults = (SastCheckRunPublishModel) checkRunPublishModel;
        SastScanResults result = scanResults.getScanResults();

        // The same unified-platform switch as the found-vulnerabilities body picks the name of the
        // review location.
        String platformName = result.isUnifiedPlatform() ? "Examplesoft Application" : "Examplesoft SAST Application";

        StringBuilder builder = new StringBuilder();
        // The count is stated even when it is zero, for example "detected 0 legacy findings".
        builder.append(String.format("The initial Code Security Check successfully finished and detected %d legacy findings. ", result.getTotalVulnerabilities()));
        // The backlog sentence is added only when there is at least one legacy finding.
        if (result.getTotalVulnerabilities() > 0) {
            builder.append("They will be moved to the backlog and can be reviewed in the ");
            // An empty results URL falls back to the plain name without a link; a null URL would
            // throw here.
            if (!result.getResultsUrl().isEmpty()) {
                builder.append(String.format("[%s](%s).", platformName, result.getResultsUrl()));
            } else {
                builder.append(String.format("%s.", platformName));
            }
        }
        builder.append("\n\nFuture code security checks will verify if any new findings are introduced from this point on.");

        // Append the scan token row
        builder.append("\n\n<br>\n");
        builder.append(createScanTokenRow());

        return builder.toString();
    }

    @Override
    public String getConclusion() {
        // Neutral because this run sets a baseline rather than judging the change.
        return "neutral";
    }

    @Override
    public String getStatus() {
        return "completed";
    }
}
