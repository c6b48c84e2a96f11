/*
 * Renders the completed state of a manual scan: a heading line, the per-repository table built by
 * the base class, then a break and the support token row. It sets the commit state to SUCCEEDED
 * with a fixed description. The pull request check status comes from the inherited implementation,
 * since this class does not override it.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.manual.scan;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitStateType;
import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanFinishedMarkdown extends ManualScanCheckRunMarkdown {

    private static String inProgressImage = "https://static-assets.example/in_progress.png";

    public ManualScanFinishedMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        ManualScanCheckRunPublishModel checkRunPublishModel = (ManualScanCheckRunPublishModel) this.checkRunPublishModel;
        // The heading ends with a blank line so that the table after it starts as its own markdown
        // block.
        StringBuilder builder = new StringBuilder(
                "<a href=\"#\"><img src='" + inProgressImage + "' width=24 height=20></a>" +
                        " The manual scan(s) process completed successfully:<br>" + "\n\n");
        // Rows follow the model's result order. The break appended next separates the table from
        // the support token row.
        buildTable(builder, checkRunPublishModel);
        builder.append("\n<br>\n");
        builder.append(createSupportTokenRow());
        return builder.toString();
    }

    @Override
    protected AzdoCommitStateType getAzdoCommitStateType() {
        return AzdoCommitStateType.SUCCEEDED;
    }

    @Override
    protected String getCommitStatusDescription() {
        return "Manual scan(s) process completed successfully";
    }
}
