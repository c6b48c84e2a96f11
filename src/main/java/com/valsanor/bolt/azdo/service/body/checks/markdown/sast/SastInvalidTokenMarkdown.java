/*
 * Builds the comment body for a SAST run that was refused because of its credentials, ending with
 * the support token row. It reports FAILED, which CheckRunMapper reads back as a completed check
 * run with a failure conclusion.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.sast;

import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

/**
 * Body when the SAST credentials (token) were rejected. The pull request status is FAILED.
 */
public class SastInvalidTokenMarkdown extends SastCheckRunMarkdown {

    public SastInvalidTokenMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // Uses a :x: emoji code rather than an image link, unlike the failed-scan body.
        return ":x: The Code Security Check did not run: the SAST credentials are incorrect. Please contact the support team."
                + "\n<br>\n"
                + createSupportTokenRow();
    }

    @Override
    public AzdoPullRequestCheckStatusType getPullRequestCheckStatus() {
        return AzdoPullRequestCheckStatusType.FAILED;
    }
}
