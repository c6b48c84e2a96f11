/*
 * Builds the failed-state body for a manual scan check run. createMarkdown writes a one-line
 * failure notice carrying the model's error message, followed by the inherited support token row,
 * and getStatus reports FAILED. Unlike the finished and in-progress bodies it never calls
 * buildTable, so no per-repository table appears.
 */
package com.valsanor.bolt.bbc.service.body.checks.manualScan;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanFailedMarkdown extends ManualScanCheckRunMarkdown {

    public ManualScanFailedMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel){
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {

        // The constructor only accepts a ManualScanCheckRunPublishModel, so this cast relies on
        // the inherited field still holding that object.
        ManualScanCheckRunPublishModel checkRunManualScanFailed = (ManualScanCheckRunPublishModel) checkRunPublishModel;

        return ":x: The manual scan(s) process has failed, due to the following reason: " +
                checkRunManualScanFailed.getErrorMessage() + "\n" + createSupportTokenRow();
    }

    @Override
    public String getStatus() {
        return "FAILED";
    }

    @Override
    public String getName() {
        return "Mend Manual Scan";
    }

    /**
     * These four header and message getters return null in every manual scan body, whereas the
     * migration bodies return a fixed header name and empty strings.
     */
    @Override
    public String getCommentHiddenHeaderName() {
        return null;
    }

    @Override
    public String getInProgressMessage() {
        return null;
    }

    @Override
    public String getSuccessMessage() {
        return null;
    }

    @Override
    public String getFailedMessage() {
        return null;
    }
}
