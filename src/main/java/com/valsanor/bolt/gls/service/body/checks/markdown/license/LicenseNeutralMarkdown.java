/*
 * Renders the license check body for a push that did not start a scan. The body is a fixed notice
 * followed by a line break and the scan token row, and the status is success whatever the model
 * holds.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.license;

import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;

public class LicenseNeutralMarkdown extends LicenseCheckRunMarkdown {
    /**
     * The leading empty string has no effect on the value. Being public and static, the notice can
     * be read without building a body.
     */
    public static final String NEUTRAL_VALID_PUSH_CHECK_RUN_SUMMARY ="" +
            ":ballot_box_with_check: The License Check did not run on your repository.<br><br>" +
            "The Acme License Check only scans your repository after a valid commit was pushed. In order to be valid, it has to meet at least one of the requirements defined " +
            "[here](https://docs.acme.example/bundle/community_tools/page/triggering_a_new_scan.html).";

    public LicenseNeutralMarkdown(LicenseCheckRunPublishModel checkRunPublishModel){
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(NEUTRAL_VALID_PUSH_CHECK_RUN_SUMMARY).append("<br>").append(createScanTokenRow());

        return stringBuilder.toString();
    }

    @Override
    public String getStatus() {
        return "success";
    }
}
