/*
 * Builds the check-run body for a manual scan that completed successfully. It writes a heading
 * line with an icon into a StringBuilder, lets the inherited buildTable add the per-model table,
 * and then appends the support-token row. The status is SUCCESSFUL, and the name and type are left
 * null.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

/**
 * Publishing a check-run with  successful manual scan-status markdown data.
 */
public class ManualScanFinishedMarkdown extends ManualScanCheckRunMarkdown {

    /**
     * Points at the same in-progress icon that the started and in-progress variants use, not a
     * success icon.
     */
    private static String inProgressImage = "https://assets.example/in_progress.png";

    public ManualScanFinishedMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        ManualScanCheckRunPublishModel model = (ManualScanCheckRunPublishModel) checkRunPublishModel;
        StringBuilder builder = new StringBuilder(
                "<a href=\"#\">" +
                        "<img src='" + inProgressImage + "' width=24 height=20></a> " +
                        "The manual scan(s) process completed successfully:<br>\n\n");

        // The table goes between the heading, which ends with a blank line, and the support row.
        buildTable(builder, model);
        // The break keeps the support-token row from running into the table's last line.
        builder.append("\n<br>\n");
        builder.append(createSupportTokenRow());

        return builder.toString();
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getStatus() {
        return "SUCCESSFUL";
    }

    @Override
    public String getDescription() {
        return "Manual Scan finished";
    }


    @Override
    public String getType() {
        return null;
    }
}
