/*
 * Produces the fixed body for a completed scan with no findings: the success icon and a one-line
 * message, then a line break and the base class's scan token row, reported with status "success".
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

public class SastCompleteSuccessMarkdown extends SastCheckRunMarkdown {

    private static String SUCCESS_IMAGE = "https://assets.example/completed_success.png";

    public SastCompleteSuccessMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        return "<a href=\"#\"><img src='" + SUCCESS_IMAGE + "' width=18 height=18></a> " +
            "The Code Security Check has detected no findings.\n\n" +
            "<br>\n" +
            createScanTokenRow();
    }

    @Override
    public String getStatus() {
        return "success";
    }
}
