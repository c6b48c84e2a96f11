/*
 * Builds a fixed body saying that no scan ran because no supported language was found from file
 * extensions, followed by the support token row. The conclusion is "neutral" and the status
 * "completed".
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

public class SastNoSupportedLanguagesDetectedMarkdown extends SastCheckRunMarkdown {

    public SastNoSupportedLanguagesDetectedMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        SastCheckRunPublishModel templateParams = (SastCheckRunPublishModel) checkRunPublishModel;

        // The output does not depend on the cast model; only the token row reads from the publish
        // model.
        return ":ballot_box_with_check: Scan not performed. None of the supported languages were detected in the project based on the file extensions."
                + "\n<br>\n" + createSupportTokenRow();
    }

    @Override
    public String getConclusion() {
        // Neutral because no scan result exists to pass or fail.
        return "neutral";
    }

    @Override
    public String getStatus() {
        return "completed";
    }
}
