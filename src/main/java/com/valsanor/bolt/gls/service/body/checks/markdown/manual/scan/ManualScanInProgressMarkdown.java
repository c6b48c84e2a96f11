/*
 * Renders a running manual scan: the in-progress image, a note that the time depends on the number
 * of repositories, the current results table from buildTable and the support-token row. Its layout
 * matches the finished body; only the image, the text and the running status differ.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.manual.scan;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanInProgressMarkdown extends ManualScanCheckRunMarkdown {

    private static String inProgressImage = "https://resources.vendor.example/in_progress.png";

    public ManualScanInProgressMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getStatus() {
        return "running";
    }

    @Override
    public String getCommentHiddenHeaderName() {
        return null;
    }

    @Override
    public String createMarkdown() {
        ManualScanCheckRunPublishModel model = (ManualScanCheckRunPublishModel) checkRunPublishModel;
        StringBuilder builder = new StringBuilder("<a href=\"#\"><img src='" +
                inProgressImage +
                "' width=24 height=20></a> " +
                "The manual scan(s) process is running. " +
                "It might take a few minutes, depending on the number of repositories:<br>\n\n");
        // Each row shows the result's status as it stands now. TRIGGERED rows that have a commit
        // URL appear as links, as buildTable arranges.
        buildTable(builder, model);
        builder.append("\n<br>\n");
        builder.append(createSupportTokenRow());
        return builder.toString();
    }
}
