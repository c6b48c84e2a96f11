/*
 * Builds a fixed body saying that no scan ran because no file had a supported extension, followed
 * by the support token row. The conclusion is always "neutral" and the status "completed".
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

public class SastNoSupportedFilesDetectedMarkdown extends SastCheckRunMarkdown {
    public SastNoSupportedFilesDetectedMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The support token row is used here because no scan was performed.
        return ":ballot_box_with_check: Scan not performed. None of the supported files were detected based on the file extensions."
                + "\n<br>\n" + createSupportTokenRow();
    }

    @Override
    public String getConclusion() {
        return "neutral";
    }

    @Override
    public String getStatus() {
        return "completed";
    }
}
