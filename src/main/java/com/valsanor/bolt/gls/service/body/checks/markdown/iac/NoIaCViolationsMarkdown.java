/*
 * Renders the IaC check body when no violations were found: a linked success icon and a fixed
 * sentence, with status success.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.iac;

import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;

public class NoIaCViolationsMarkdown extends IaCViolationCheckRunMarkdown {
    private static String successImage = "https://resources.acme.example/completed_success.png";

    public NoIaCViolationsMarkdown(IaCViolationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        StringBuilder stringBuilder = new StringBuilder();
        IaCViolationCheckRunPublishModel model = (IaCViolationCheckRunPublishModel) checkRunPublishModel;

        // Unlike the violations body, no scan token row is appended, so the output is one line
        // ending in a newline.
        stringBuilder.append("<a href=\"#\">")
                .append("<img src='").append(successImage).append("' width=18 height=18>")
                .append("</a> ")
                .append("The IaC Check did not find any violations.\n");

        return stringBuilder.toString();
    }

    @Override
    public String getStatus() {
        return "success";
    }
}
