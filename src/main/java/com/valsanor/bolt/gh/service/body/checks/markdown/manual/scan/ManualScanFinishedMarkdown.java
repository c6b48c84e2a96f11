/*
 * Renders the body of a manual-scan check run that completed: an intro line, the per-repository
 * table from buildTable, then the inherited support-token row. It reports status completed with
 * conclusion success.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.manual.scan;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanFinishedMarkdown extends ManualScanCheckRunMarkdown {

    private static String inProgressImage = "https://assets.example/in_progress.png";

    public ManualScanFinishedMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        ManualScanCheckRunPublishModel checkRunManualScanFinished = (ManualScanCheckRunPublishModel) this.checkRunPublishModel;
        StringBuilder builder = new StringBuilder("<a href=\"#\"><img src=\'" + inProgressImage +
                "\' width=24 height=20></a> The manual scan(s) process completed successfully:<br>\n\n");
        // The intro ends with a blank line so the table starts its own markdown block; the break
        // appended after the table keeps the token row out of the last table row.
        buildTable(builder, checkRunManualScanFinished);

        builder.append("\n<br>\n");
        builder.append(createSupportTokenRow());
        return builder.toString();
    }

    @Override
    public String getConclusion() {
        return "success";
    }

    @Override
    public String getStatus() {
        return "completed";
    }
}
