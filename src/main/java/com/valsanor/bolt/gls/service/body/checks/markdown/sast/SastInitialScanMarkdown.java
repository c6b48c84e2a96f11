/*
 * Builds the body for the first scan of a repository, which reports the total number of findings
 * as legacy findings. When that total is positive, it adds a sentence saying they go to a backlog,
 * with a link only when a results URL exists. It always ends with the forward-looking sentence and
 * the scan token row, reported with status "success".
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;
import com.valsanor.bolt.model.sast.SastScanResults;

public class SastInitialScanMarkdown extends SastCheckRunMarkdown {

    public SastInitialScanMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The inherited field has a broader type; this constructor only accepts this model type,
        // so the cast holds.
        SastCheckRunPublishModel sastCheckRunModel = (SastCheckRunPublishModel) checkRunPublishModel;
        SastScanResults scanResults = sastCheckRunModel.getScanResults();

        StringBuilder builder = new StringBuilder();
        builder.append(String.format(":ballot_box_with_check: The initial Code Security Check successfully finished and detected %d legacy findings. ", scanResults.getTotalVulnerabilities())
        );

        // With zero findings the backlog sentence is skipped; for example, a total of 0 reads
        // "detected 0 legacy findings." followed directly by the closing sentence.
        if (scanResults.getTotalVulnerabilities() > 0) {
            builder.append("They will be moved to the backlog and can be reviewed in the ");
            // An empty URL falls back to the plain application name without a link.
            if (!scanResults.getResultsUrl().isEmpty()) {
                builder.append(String.format("[Acme Application](%s).", scanResults.getResultsUrl()));
            } else {
                builder.append("Acme Application.");
            }
        }

        builder.append("\n\nFuture code security checks will verify if any new findings are introduced from this point on.");
        builder.append("\n<br>\n");
        builder.append(createScanTokenRow());

        return builder.toString();
    }

    @Override
    public String getStatus() {
        return "success";
    }
}
