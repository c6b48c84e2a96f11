/*
 * Renders a completed, failed static-analysis check run: an error icon and an apology, then either
 * support-contact text with the scan token, when there is no detailed message, or the detailed
 * message followed by the base class's support-token row.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;
import com.valsanor.common.utils.StringUtils;

public class SastCompleteFailureMarkdown extends SastCheckRunMarkdown {

    private static String failedImage = "https://lorlerix-resources.whitesourcesoftware.com/completed_failed.png";

    public SastCompleteFailureMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The cast holds because the only constructor accepts a SastCheckRunPublishModel.
        SastCheckRunPublishModel templateParams = (SastCheckRunPublishModel) checkRunPublishModel;

        StringBuilder stringBuilder = new StringBuilder(
                "<a href=\"#\"><img src='" + failedImage + "' width=18 height=18></a> Oops! An error occurred while running the code scan. ");

        // A null, empty or whitespace-only message falls back to the generic support text.
        if (StringUtils.isBlankOrWhitespace(templateParams.getDetailedErrorMessage())) {
            stringBuilder.append("\n<br>" +
                    "\nPlease contact the Mend Support team via our [Support Portal](https://support.mend.io) and " +
                    "mention the following scan token: <b>")
                    .append(templateParams.getSupportToken())
                    .append("</b>");
        } else {
            stringBuilder.append(templateParams.getDetailedErrorMessage())
                    .append("\n<br>\n")
                    .append(createSupportTokenRow());
        }

        return stringBuilder.toString();
    }

    @Override
    public String getConclusion() {
        // The conclusion and status are check-run API values, so they must keep these exact
        // spellings.
        return "failure";
    }

    @Override
    public String getStatus() {
        return "completed";
    }
}
