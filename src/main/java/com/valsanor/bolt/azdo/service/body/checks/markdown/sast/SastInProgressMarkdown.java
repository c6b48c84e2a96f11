/*
 * Builds the comment body shown while a SAST scan runs: an in-progress icon, a sentence asking the
 * reader to refresh, and the scan token row. The PENDING status it reports maps back to an
 * in-progress check run in CheckRunMapper.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.sast;

import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

/**
 * Body while the code scan runs. The pull request status is PENDING.
 */
public class SastInProgressMarkdown extends SastCheckRunMarkdown {
    private static String inProgressImage = "https://static-assets.example/in_progress.png";

    public SastInProgressMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The icon is 24 by 20, not the 18 by 18 used by the completed bodies, and no space
        // follows the link before the sentence starts.
        return "<a href=\"#\"><img src='" + inProgressImage + "' width=24 height=20></a>"
                + " The Code Security Check is currently scanning the source code of your repository. Refresh this page for scan results.\n"
                + "<br>\n"
                + createScanTokenRow();
    }

    @Override
    public AzdoPullRequestCheckStatusType getPullRequestCheckStatus() {
        return AzdoPullRequestCheckStatusType.PENDING;
    }
}
