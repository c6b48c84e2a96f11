/*
 * Builds the body of a completed scan that found nothing: a success icon, a one-line message and
 * the scan token row. It reads nothing from the publish model beyond what createScanTokenRow uses,
 * and it always reports "success" with status "completed".
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

public class SastCompleteSuccessMarkdown extends SastCheckRunMarkdown {

    private static String successImage = "https://assets.examplesoft.example/completed_success.png";

    public SastCompleteSuccessMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        StringBuilder builder = new StringBuilder();
        // Double and single quotes are mixed in the img tag, but both are valid HTML attribute
        // quoting.
        builder.append(
                        "<a href=\"#\"><img src='")
                .append(successImage)
                .append("' width=18 height=18></a> The Code Security Check has detected no findings.\n");

        // Append the scan token row
        builder.append("\n<br>\n").append(createScanTokenRow());

        return builder.toString();
    }

    @Override
    public String getConclusion() {
        // This is the only conclusion in this group that reports success.
        return "success";
    }

    @Override
    public String getStatus() {
        return "completed";
    }
}
