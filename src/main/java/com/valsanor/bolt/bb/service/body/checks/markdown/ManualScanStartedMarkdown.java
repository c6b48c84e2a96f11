/*
 * Builds the check-run body for the moment a manual scan starts: one concatenated string with an
 * icon, a notice and the support-token row. Unlike the in-progress and finished variants, it
 * builds no table and never casts the model.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

/**
 * Publishing an in-progress manual scan status markdown data.
 */
public class ManualScanStartedMarkdown extends ManualScanCheckRunMarkdown {

    private static String inProgressImage = "https://assets.example/in_progress.png";

    public ManualScanStartedMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        return "<a href=\"#\">" +
                "<img src='" + inProgressImage + "' width=24 height=20></a> " +
                "The manual scan(s) process has started. It might take a few minutes, " +
                "depending on the number of repositories.</br>" +
                createSupportTokenRow();
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getStatus() {
        // Reports INPROGRESS, the same status as the in-progress variant, so the two differ only
        // in body and description.
        return "INPROGRESS";
    }

    @Override
    public String getDescription() {
        return "manual scan started";
    }


    @Override
    public String getType() {
        return null;
    }
}
