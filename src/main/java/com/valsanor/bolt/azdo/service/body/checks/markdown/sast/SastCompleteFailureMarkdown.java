/*
 * Builds the comment body for a SAST scan that failed and reports ERROR as the pull request
 * status. The body is a failure icon, a fixed error sentence, the model's detailed error message
 * when it has visible text, and then the support token row.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.sast;

import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;
import com.valsanor.common.utils.StringUtils;

/**
 * Body for a code scan that failed outright. The pull request status is ERROR.
 */
public class SastCompleteFailureMarkdown extends SastCheckRunMarkdown {
    private static String failedImage = "https://images.example/completed_failed.png";

    public SastCompleteFailureMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        SastCheckRunPublishModel model = getModel();
        StringBuilder builder = new StringBuilder("<a href=\"#\"><img src='" + failedImage + "' width=18 height=18></a> "
                + "An error occurred while running the Code Security Check. ");
        // A null, empty or whitespace-only message is skipped, so only the fixed sentence comes
        // before the break.
        if (StringUtils.isNotBlankOrWhitespace(model.getDetailedErrorMessage())) {
            builder.append(model.getDetailedErrorMessage());
        }
        // Like the invalid-token body, this ends with the support token row; the success,
        // in-progress and no-language bodies end with the scan token row instead.
        builder.append("\n<br>\n").append(createSupportTokenRow());
        return builder.toString();
    }

    @Override
    public AzdoPullRequestCheckStatusType getPullRequestCheckStatus() {
        return AzdoPullRequestCheckStatusType.ERROR;
    }
}
