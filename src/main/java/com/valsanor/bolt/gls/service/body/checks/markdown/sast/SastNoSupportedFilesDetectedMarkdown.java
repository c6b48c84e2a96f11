/*
 * Produces a fixed "success" body saying the scan did not run because no supported files were
 * detected by extension. It ends with a line break and the base class's scan token row.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

public class SastNoSupportedFilesDetectedMarkdown extends SastCheckRunMarkdown {

    public SastNoSupportedFilesDetectedMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        return ":ballot_box_with_check: The Code Security Check did not run on your repository.<br><br> None of the supported files were detected based on the file extensions.\n" +
                "<br>\n" +
                createScanTokenRow();
    }

    @Override
    public String getStatus() {
        return "success";
    }
}
