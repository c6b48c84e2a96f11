/*
 * Renders the license check-run body for the case where the check did not run. The body is a fixed
 * HTML-flavoured explanation followed by the scan token row that the LicenseCheckRunMarkdown base
 * class builds.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown.license;

import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;

public class LicenseNeutralMarkdown extends LicenseCheckRunMarkdown {
    public LicenseNeutralMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        String summary = "☑️ The License Check did not run on your repository.<br>"
                + "<br>The Mend License Check only scans your repository after a valid commit was pushed."
                + " In order to be valid, it has to meet at least one of the requirements defined "
                + "<a href='https://docs.mend.io/bundle/integrations/page/mend_for_bitbucket_server_and_data_center.html#Initiating-a-Scan'>here</a>."
                + "<br>";
        // The summary ends with a <br>, so the appended token row starts on its own line.
        return summary + createScanTokenRow();
    }

    @Override
    public String getDescription() {
        return "The License Check did not run on your repository.";
    }

    @Override
    public String getStatus() {
        return "SUCCESSFUL";
    }
}
