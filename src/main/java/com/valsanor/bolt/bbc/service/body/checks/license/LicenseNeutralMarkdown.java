/*
 * Builds the markdown body and status for a license check run that did not scan the repository. It
 * combines a fixed explanation with the scan-token row from the superclass.
 */
package com.valsanor.bolt.bbc.service.body.checks.license;

import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;

public class LicenseNeutralMarkdown extends LicenseCheckRunMarkdown  {

    public LicenseNeutralMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        String summary = ":ballot_box_with_check: The License Check did not run on your repository.\n\n" +
            "The Mend License Check only scans your repository after a valid commit was pushed. In order to be valid, it has to meet at least one of the requirements defined [here](https://docs.mend.io/bundle/community_tools/page/triggering_a_new_scan.html).";
        // A single newline separates the fixed summary from the row built by the inherited
        // createScanTokenRow.
        return summary + "\n" + createScanTokenRow();
    }

    @Override
    public String getStatus() {
        // Returns the fixed status SUCCESSFUL, even though the summary says no scan ran.
        return "SUCCESSFUL";
    }
}
