/*
 * Renders a failed manual scan as one line: the failure image, the model's error message as the
 * reason, a line break and the support-token row from the base class. It reports status failed and
 * no hidden header name, and it does not use the results table.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.manual.scan;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanFailedMarkdown extends ManualScanCheckRunMarkdown {

    private static String failedImage = "https://resources.vendor.example/completed_failed.png";

    public ManualScanFailedMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getStatus() {
        return "failed";
    }

    @Override
    public String getCommentHiddenHeaderName() {
        return null;
    }

    @Override
    public String createMarkdown() {
        // The constructor only accepts this model type, so the cast matches what was passed in and
        // gives access to getErrorMessage.
        ManualScanCheckRunPublishModel checkRunManualScanFailed = (ManualScanCheckRunPublishModel) checkRunPublishModel;
        String markdownBuilder = "<a href=\"#\"><img src='" +
                failedImage +
                "' width=18 height=18></a> " +
                "The manual scan(s) process has failed, due to the following reason: " +
                checkRunManualScanFailed.getErrorMessage() +
                "</br>" +
                createSupportTokenRow();
        return markdownBuilder;
    }
}
