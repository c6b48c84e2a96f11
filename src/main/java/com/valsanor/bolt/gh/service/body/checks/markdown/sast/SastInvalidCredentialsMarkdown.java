/*
 * Builds a fixed body telling the user that the SAST credentials were rejected, with a support
 * pointer and the support token row instead of the scan token row. The conclusion is always
 * "neutral" and the status "completed".
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

public class SastInvalidCredentialsMarkdown extends SastCheckRunMarkdown {

    public SastInvalidCredentialsMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The text is constant; only the token row reads from the publish model.
        return "SAST credentials are incorrect. Please contact the Examplesoft Support team via our "
                + "[Support Portal](https://support.examplesoft.example)"
                + "\n<br>\n"
                + createSupportTokenRow();
    }

    @Override
    public String getConclusion() {
        // Neutral so that a configuration problem does not mark the commit as failing.
        return "neutral";
    }

    @Override
    public String getStatus() {
        return "completed";
    }
}
