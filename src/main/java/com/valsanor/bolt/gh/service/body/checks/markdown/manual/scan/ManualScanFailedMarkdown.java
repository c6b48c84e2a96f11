/*
 * Renders the body of a manual-scan check run that ended in failure: a failure icon, the model's
 * error message and the row from the inherited createSupportTokenRow, all on one line with no
 * table. It reports status completed with conclusion failure.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.manual.scan;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanFailedMarkdown extends ManualScanCheckRunMarkdown {
    private static String failedImage = "https://assets.example/completed_failed.png";

    public ManualScanFailedMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        ManualScanCheckRunPublishModel checkRunManualScanFailed = (ManualScanCheckRunPublishModel) this.checkRunPublishModel;
        // The error message is concatenated as is, so a null message appears as the literal text
        // null.
        return "<a href=\"#\"><img src=\'" + failedImage +
                "\' width=18 height=18></a> The manual scan(s) process has failed, due to the following reason: " +
                checkRunManualScanFailed.getErrorMessage() + "</br>" +
                createSupportTokenRow();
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
