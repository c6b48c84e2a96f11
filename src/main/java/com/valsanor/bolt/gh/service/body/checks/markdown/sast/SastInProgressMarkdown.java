/*
 * Builds the body shown while a scan is still running: an in-progress icon, a prompt to refresh,
 * and the scan token row. The status is "in_progress" and no conclusion is reported.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

public class SastInProgressMarkdown extends SastCheckRunMarkdown {
    public SastInProgressMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The template has no format specifiers, so String.format returns it unchanged before the
        // break and the token row are appended.
        return String.format(
                "<a href=\"#\">"
                        + "<img src='https://assets.examplesoft.example/in_progress.png' width=24 height=20>"
                        + "</a> The Code Security Check is currently scanning the source code of "
                        + "your repository. Refresh this page for scan results.\n")
                + "</br>"
                + createScanTokenRow();
    }

    @Override
    public String getConclusion() {
        // A null conclusion goes with the "in_progress" status, since the run has no outcome yet.
        return null;
    }

    @Override
    public String getStatus() {
        return "in_progress";
    }
}
