/*
 * Builds the running-state body for a manual scan check run, with the same layout as the finished
 * body: a progress heading, the per-repository table from buildTable, two newlines, then the
 * support token row. getStatus reports INPROGRESS, the same value the started body returns. The
 * two states therefore differ only in their text and in whether the table appears.
 */
package com.valsanor.bolt.bbc.service.body.checks.manualScan;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanInProgressMarkdown extends ManualScanCheckRunMarkdown {

    public ManualScanInProgressMarkdown( ManualScanCheckRunPublishModel checkRunPublishModel ){
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {

        ManualScanCheckRunPublishModel checkRunPublishModel = (ManualScanCheckRunPublishModel)this.checkRunPublishModel;

        StringBuilder builder = new StringBuilder( ":mag: The manual scan(s) process is running. It might take a few minutes, depending on the number of repositories:\n\n" );

        // Rows show each result's current status, so a TRIGGERED result with a non-blank URL
        // already shows as a link to its check run here.
        buildTable( builder, checkRunPublishModel );

        // Two newlines separate the table from the token row, as in the finished body.
        builder.append( "\n\n" );
        builder.append ( createSupportTokenRow() );

        return builder.toString();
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
