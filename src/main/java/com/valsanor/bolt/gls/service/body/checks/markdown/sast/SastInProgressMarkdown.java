/*
 * Produces the fixed body shown while a scan is running: an in-progress icon, a message asking the
 * reader to refresh, and the base class's scan token row. getStatus reports "running".
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

public class SastInProgressMarkdown extends SastCheckRunMarkdown {

    private static String INPROGRESS_IMAGE = "https://assets.example/in_progress.png";

    public SastInProgressMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        return "<a href=\"#\"><img src='" + INPROGRESS_IMAGE + "' width=24 height=20></a>" +
            " The Code Security Check is currently scanning the source code of your repository. Refresh this page for scan results.\n" +
            "<br>\n" +
            createScanTokenRow();
    }

    @Override
    public String getStatus() {
        return "running";
    }
}
