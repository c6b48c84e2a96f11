/*
 * Renders the first notice of a manual scan, before any per-repository results exist: an icon, a
 * fixed message and the support token row, with no table. The pull request check and the commit
 * state are both PENDING, as in the in-progress state, so only the markdown text and the
 * description tell the two apart.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.manual.scan;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitStateType;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanStartedMarkdown extends ManualScanCheckRunMarkdown {

    private static String inProgressImage = "https://static-assets.example/in_progress.png";

    public ManualScanStartedMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // No model data is read here, so the output is the same for every model apart from what
        // createSupportTokenRow adds.
        return "<a href=\"#\"><img src='" + inProgressImage + "' width=24 height=20></a>" +
                " The manual scan(s) process has started. It might take a few minutes," +
                " depending on the number of repositories." + "</br>" + createSupportTokenRow();
    }

    @Override
    public AzdoPullRequestCheckStatusType getPullRequestCheckStatus() {
        return AzdoPullRequestCheckStatusType.PENDING;
    }

    @Override
    protected AzdoCommitStateType getAzdoCommitStateType() {
        return AzdoCommitStateType.PENDING;
    }

    @Override
    protected String getCommitStatusDescription() {
        return "Manual scan(s) process has started";
    }
}
