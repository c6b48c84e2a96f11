/*
 * Builds the comment body for a SAST scan that finished with no findings: a success icon, a fixed
 * sentence and the scan token row.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

/**
 * Body for a completed code scan with no findings.
 */
public class SastCompleteSuccessMarkdown extends SastCheckRunMarkdown {
    private static String successImage = "https://images.example/completed_success.png";

    public SastCompleteSuccessMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // Does not override getPullRequestCheckStatus, so the inherited status applies.
        return "<a href=\"#\"><img src='" + successImage + "' width=18 height=18></a> "
                + "The Code Security Check has detected no findings.\n\n"
                + "<br>\n"
                + createScanTokenRow();
    }
}
