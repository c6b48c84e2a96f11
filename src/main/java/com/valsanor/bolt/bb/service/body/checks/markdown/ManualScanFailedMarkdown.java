/*
 * Builds the check-run body shown when a manual scan fails: a failure icon, the model's error
 * message and the inherited support-token row, all as one HTML string. The status, description and
 * null name and type tell the publisher how to label the run.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

/**
 * Publishing a check-run with failed manual scan-status markdown data.
 */
public class ManualScanFailedMarkdown extends ManualScanCheckRunMarkdown {

    private static String failedImage = "https://assets.example/completed_failed.png";

    public ManualScanFailedMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The cast relies on the constructor having received a ManualScanCheckRunPublishModel;
        // only that subtype has getErrorMessage.
        ManualScanCheckRunPublishModel checkRunManualScanFailed = (ManualScanCheckRunPublishModel) checkRunPublishModel;
        // The error message is concatenated as is, so a null message shows up as the text "null".
        return "<a href=\"#\">" +
                "<img src='" + failedImage + "' width=18 height=18></a> " +
                "The manual scan(s) process has failed, due to the following reason: " +
                checkRunManualScanFailed.getErrorMessage() +
                "</br>" +
                createSupportTokenRow();
    }

    @Override
    public String getName() {
        // Returns null here, while the configuration-change and IaC subclasses derive a name from
        // isUseLorleRixCheckNames.
        return null;
    }

    @Override
    public String getStatus() {
        return "FAILED";
    }

    @Override
    public String getDescription() {
        return "Manual scan failed";
    }

    @Override
    public String getType() {
        return null;
    }


}
