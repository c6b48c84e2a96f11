/*
 * Produces the summary for a license check that did not run because the pushed commit did not meet
 * the requirements for a scan. The body is a fixed message followed by the scan-token row, and the
 * run reports conclusion "neutral" with status "completed".
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.license;

import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;

public class LicenseNeutralMarkdown extends LicenseCheckRunMarkdown {

    /**
     * The message is public and static, so it is the same text for every instance and can be read
     * without building one.
     */
    public static final String NEUTRAL_VALID_PUSH_CHECK_RUN_SUMMARY = ":ballot_box_with_check: The License Check did not run on your " +
            "repository.<br><br>The Mend License Check only scans your repository after a valid commit was pushed. In order to be valid, it has " +
            "to meet at least one of the requirements defined [here](https://docs.mend.io/bundle/community_tools/page/triggering_a_new_scan.html).";

    public LicenseNeutralMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // "</br>" separates the fixed message from the scan-token row that follows it.
        return NEUTRAL_VALID_PUSH_CHECK_RUN_SUMMARY +
                "</br>" +
                createScanTokenRow();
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
