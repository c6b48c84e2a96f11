/*
 * Renders the failure state of a manual scan: a failure icon, the model's overall error message
 * and the support token row, with no per-repository table. It reports the pull request check as
 * ERROR and the commit state as FAILED, and gives a fixed short commit status description.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.manual.scan;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitStateType;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanFailedMarkdown extends ManualScanCheckRunMarkdown {

    private static String failedImage = "https://static-assets.example/completed_failed.png";

    public ManualScanFailedMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The inherited model field is cast back to the manual-scan model, the only type the
        // constructor accepts, so that getErrorMessage can be read.
        ManualScanCheckRunPublishModel checkRunManualScanFailed = (ManualScanCheckRunPublishModel) checkRunPublishModel;
        // The error message is placed as is between the fixed sentence and the break tag, and the
        // support token row follows it.
        return "<a href=\"#\"><img src='" + failedImage + "' width=18 height=18></a>" +
                " The manual scan(s) process has failed, due to the following reason: " + checkRunManualScanFailed.getErrorMessage() +
                "</br>" +
                createSupportTokenRow();
    }

    @Override
    public AzdoPullRequestCheckStatusType getPullRequestCheckStatus() {
        return AzdoPullRequestCheckStatusType.ERROR;
    }

    @Override
    protected AzdoCommitStateType getAzdoCommitStateType() {
        return AzdoCommitStateType.FAILED;
    }

    @Override
    protected String getCommitStatusDescription() {
        return "Manual scan(s) process has failed";
    }

}
