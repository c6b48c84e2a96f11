/*
 * Builds the check-run body while a manual scan is running. It writes an icon and a "might take a
 * few minutes" notice, then the table that the inherited buildTable fills from the model, then the
 * support-token row. The output has the same layout as the finished variant, and only the heading
 * text differs.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

/**
 * Publishing an in-progress manual scan markdown data.
 */
public class ManualScanInProgressMarkdown extends ManualScanCheckRunMarkdown {

    private static String inProgressImage = "https://assets.example/in_progress.png";

    public ManualScanInProgressMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        ManualScanCheckRunPublishModel model = (ManualScanCheckRunPublishModel) checkRunPublishModel;
        // The heading ends with "<br>" and a blank line so that the table below starts on its own
        // block.
        StringBuilder sb = new StringBuilder("<a href=\"#\">" +
                "<img src='" + inProgressImage + "' width=24 height=20></a> " +
                "The manual scan(s) process is running. It might take a few minutes, depending on the number of " +
                "repositories:<br>\n\n");

        buildTable(sb, model);
        // Separates the table from the support-token row, as in the finished variant.
        sb.append("\n<br>\n");
        sb.append(createSupportTokenRow());

        return sb.toString();
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getStatus() {
        return "INPROGRESS";
    }

    @Override
    public String getDescription() {
        return "Manual Scan in progress";
    }


    @Override
    public String getType() {
        return null;
    }
}
