/*
 * Builds the check body shown when the code scan failed and reports the status as failed. It casts
 * the shared model to the code security model. It then appends either a support-contact message
 * carrying the scan's support token, or the detailed error followed by the inherited support token
 * row.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;
import com.valsanor.common.utils.StringUtils;

public class SastCompleteFailureMarkdown extends SastCheckRunMarkdown {

    private static String FAILED_IMAGE = "https://static-assets.example/completed_failed.png";

    public SastCompleteFailureMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        var templateParams = (SastCheckRunPublishModel)checkRunPublishModel;
        var stringBuilder =  new StringBuilder("<a href=\"#\"><img src='" + FAILED_IMAGE + "' width=18 height=18></a> " +
                "Oops! An error occurred while running the code scan. ");
        // A blank or whitespace-only detailed message counts as absent, so the generic support
        // text with the token in bold is used instead. Otherwise the message is shown as given.
        if (StringUtils.isBlankOrWhitespace(templateParams.getDetailedErrorMessage())) {
            stringBuilder.append("<br><br> Please contact the Mend Support team via our [Support Portal](https://helpdesk.example) " +
                    "and mention the following scan token: <b>")
                    .append(templateParams.getSupportToken()).append("</b>");
        } else {
            stringBuilder.append(templateParams.getDetailedErrorMessage())
                    .append("\n<br>\n")
                    .append(createSupportTokenRow());
        }
        return stringBuilder.toString();
    }

    @Override
    public String getStatus() {
        return "failed";
    }

}
