/*
 * Builds the success-state body for a manual scan check run. createMarkdown starts with a
 * completion line, lets the inherited buildTable append one row per scan result, then adds blank
 * lines and the support token row. getStatus reports SUCCESSFUL, and the check name matches the
 * other manual scan bodies.
 */
package com.valsanor.bolt.bbc.service.body.checks.manualScan;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanFinishedMarkdown extends ManualScanCheckRunMarkdown {

    public ManualScanFinishedMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel){
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {

        // The local shadows the inherited field with the same object, cast to the manual scan
        // model type that buildTable requires.
        ManualScanCheckRunPublishModel checkRunPublishModel = (ManualScanCheckRunPublishModel) this.checkRunPublishModel;

        StringBuilder builder = new StringBuilder( ":mag: The manual scan(s) process completed successfully:\n\n" );

        buildTable(builder, checkRunPublishModel);

        // Blank lines keep the token row apart from the table's last row, so it is not read as
        // another table line.
        builder.append( "\n\n" );
        builder.append ( createSupportTokenRow() );

        return builder.toString();
    }

    @Override
    public String getStatus() {
        return "SUCCESSFUL";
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
