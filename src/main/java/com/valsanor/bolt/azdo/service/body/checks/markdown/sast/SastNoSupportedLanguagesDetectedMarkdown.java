/*
 * Builds the body for a SAST check that was skipped because no supported language was found from
 * file extensions. It keeps the inherited pull request status.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;
import com.valsanor.bolt.service.ScmService;

/**
 * Shown when no supported language was detected from the file extensions: the check did not run.
 */
public class SastNoSupportedLanguagesDetectedMarkdown extends SastCheckRunMarkdown {

    public SastNoSupportedLanguagesDetectedMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // Starts with the neutral identifier text shared through ScmService, then a period and two
        // line breaks before the explanation.
        return ":ballot_box_with_check: " + ScmService.SAST_NEUTRAL_CHECK_RUN_IDENTIFIER_TEXT + ".<br><br> "
                + "None of the supported languages were detected in the project based on the file extensions.\n"
                + "<br>\n"
                + createScanTokenRow();
    }
}
