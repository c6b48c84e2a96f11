/*
 * Renders a successful manual scan: a success image and heading, the per-repository table from
 * buildTable, a break, then the support-token row. It reports status success and gives no hidden
 * header name.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.manual.scan;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanFinishedMarkdown extends ManualScanCheckRunMarkdown{

    private static String successImage = "https://resources.vendor.example/completed_success.png";

    public ManualScanFinishedMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getStatus() {
        return "success";
    }

    @Override
    public String getCommentHiddenHeaderName() {
        return null;
    }

    @Override
    public String createMarkdown() {
        ManualScanCheckRunPublishModel model = (ManualScanCheckRunPublishModel) checkRunPublishModel;
        // The heading ends with a blank line so the markdown table that follows is parsed as a
        // table rather than run into the heading text.
        StringBuilder builder = new StringBuilder("<a href=\"#\"><img src='" +
                successImage +
                "' width=24 height=20></a> " +
                "The manual scan(s) process completed successfully:<br>\n\n");
        buildTable(builder, model);
        // Closes the table with a break before the support-token row is added.
        builder.append("\n<br>\n");
        builder.append(createSupportTokenRow());
        return builder.toString();
    }

}
