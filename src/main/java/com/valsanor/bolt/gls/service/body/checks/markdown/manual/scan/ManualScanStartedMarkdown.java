/*
 * Renders the start of a manual scan as a single line: the in-progress image, a note on expected
 * duration and the support-token row. Unlike the running and finished bodies it shows no results
 * table and reads no scan results; its status is pending.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.manual.scan;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanStartedMarkdown extends ManualScanCheckRunMarkdown {

    private static String inProgressImage = "https://resources.vendor.example/in_progress.png";

    public ManualScanStartedMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getStatus() {
        return "pending";
    }

    @Override
    public String getCommentHiddenHeaderName() {
        return null;
    }

    @Override
    public String createMarkdown() {
        // The model is never cast here, because this body needs no results or error text from it.
        String markdownBuilder = "<a href=\"#\"><img src='" +
                inProgressImage +
                "' width=24 height=20></a> " +
                "The manual scan(s) process has started. " +
                "It might take a few minutes, depending on the number of repositories." +
                "</br>" +
                createSupportTokenRow();
        return markdownBuilder;
    }
}
