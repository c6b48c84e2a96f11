/*
 * Builds the check output for a license check that did not run on the repository. The markdown
 * body explains that only a valid commit triggers a scan and then adds the scan token row from the
 * parent class. The commit state is reported as not applicable, with a short status description.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.license;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitStateType;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;

public class LicenseNeutralMarkdown extends LicenseCheckRunMarkdown {

    public LicenseNeutralMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        String summary = ":ballot_box_with_check: The License Check did not run on your repository." +
                "<br><br>The Mend License Check only scans your repository after a valid commit was pushed. In order to be valid, it has to meet at least one of the requirements defined [here](https://docs.vendor.example/bundle/community_tools/page/triggering_a_new_scan.html).";

        // The HTML break keeps the explanation and the parent's scan token row on separate lines,
        // since string concatenation adds no separator of its own.
        return summary + "<br>" +
                createScanTokenRow();
    }


    @Override
    protected AzdoCommitStateType getAzdoCommitStateType() {
        return AzdoCommitStateType.NOT_APPLICABLE;
    }

    @Override
    protected String getCommitStatusDescription() {
        return "The License Check did not run on your repository";
    }
}
