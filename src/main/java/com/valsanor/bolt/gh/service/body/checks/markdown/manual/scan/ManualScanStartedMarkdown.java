/*
 * Renders the manual-scan check-run body as a single line with an icon, a notice that the process
 * has started, and the support-token row; unlike the in-progress and finished variants it shows no
 * table. It reports status in_progress with no conclusion.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.manual.scan;

import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanStartedMarkdown extends ManualScanCheckRunMarkdown {

    private static String inProgressImage = "https://assets.example/in_progress.png";


    public ManualScanStartedMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        return "<a href=\"#\"><img src=\'" + inProgressImage +
                "\' width=24 height=20></a> The manual scan(s) process has started. It might take a few minutes, depending on the number of repositories.</br>" +
                createSupportTokenRow();
    }

    @Override
    public String getConclusion() {
        return null;
    }

    @Override
    public String getStatus() {
        return "in_progress";
    }
}
