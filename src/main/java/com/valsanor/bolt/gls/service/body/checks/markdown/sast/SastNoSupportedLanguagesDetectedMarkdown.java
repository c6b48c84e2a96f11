/*
 * Produces a fixed "success" body saying the scan did not run because no supported languages were
 * detected by file extension. It ends with a line break and the base class's scan token row.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

public class SastNoSupportedLanguagesDetectedMarkdown extends SastCheckRunMarkdown {

    public SastNoSupportedLanguagesDetectedMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        return ":ballot_box_with_check: The Code Security Check did not run on your repository.<br><br> None of the supported languages were detected in the project based on the file extensions.\n" +
                "<br>\n" +
                createScanTokenRow();
    }

    @Override
    public String getStatus() {
        return "success";
    }
}
