/*
 * Produces a fixed failure body saying the credentials are incorrect, with a support link. It ends
 * with the base class's support token row rather than the scan token row, and reports status
 * "failed".
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

public class SastInvalidCredentialsMarkdown extends SastCheckRunMarkdown {

    public SastInvalidCredentialsMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        return "SAST credentials are incorrect. Please contact the Acme Support team via our [Support Portal](https://support.example)" +
                "\n<br>\n" +
                createSupportTokenRow();
    }

    @Override
    public String getStatus() {
        return "failed";
    }
}
