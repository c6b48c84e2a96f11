/*
 * Renders the body of a manual-scan check run while it is still running: an intro line, the
 * per-repository table from buildTable showing each result's current status, then the
 * support-token row. It reports status in_progress and no conclusion.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.manual.scan;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanInProgressMarkdown extends ManualScanCheckRunMarkdown {

    private static String inProgressImage = "https://assets.example/in_progress.png";


    public ManualScanInProgressMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        ManualScanCheckRunPublishModel checkRunManualScanInProgress = (ManualScanCheckRunPublishModel) this.checkRunPublishModel;
        StringBuilder builder = new StringBuilder("<a href=\"#\"><img src=\'" + inProgressImage +
                "\' width=24 height=20></a> The manual scan(s) process is running. It might take a few minutes, depending on the number of repositories:<br>\n\n");
        // Rows whose result is TRIGGERED and carries a check-run URL link to that run, so the
        // table can be republished as individual results change.
        buildTable(builder, checkRunManualScanInProgress);

        builder.append("\n<br>\n");
        builder.append(createSupportTokenRow());
        return builder.toString();
    }

    @Override
    public String getConclusion() {
        // No conclusion is given while the status is in_progress; only the completed variants
        // return success or failure.
        return null;
    }

    @Override
    public String getStatus() {
        return "in_progress";
    }
}
