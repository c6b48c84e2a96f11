/*
 * Builds the opening body for a manual scan check run: a fixed started notice followed by the
 * inherited support token row, reported with status INPROGRESS. It reads nothing from the publish
 * model, so no table is printed even when scan results are present.
 */
package com.valsanor.bolt.bbc.service.body.checks.manualScan;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanStartedMarkdown extends ManualScanCheckRunMarkdown {

    public ManualScanStartedMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel){
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The single newline puts the token row on the line directly after the notice.
        return ":mag: The manual scan(s) process has started. It might take a few minutes, depending on the number of repositories.\n"
                 + createSupportTokenRow();
    }

    @Override
    public String getStatus() {
        return "INPROGRESS";
    }

    @Override
    public String getName() {
        return "Mend Manual Scan";
    }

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
