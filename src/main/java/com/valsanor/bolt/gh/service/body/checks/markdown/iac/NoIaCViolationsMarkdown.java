/*
 * Renders the IaC check body when no violations were found: a success icon and one sentence, with
 * status completed and conclusion success. Unlike the found-violations body, it has no table and
 * no token row.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.iac;

import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;

public class NoIaCViolationsMarkdown extends IaCViolationCheckRunMarkdown {

    private static String successImage = "https://assets.example/completed_success.png";

    public NoIaCViolationsMarkdown(IaCViolationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {

        // <a href="#"><img src='${resourcePath}' width=18 height=18></a> The IaC Check did not find any violations.
        IaCViolationCheckRunPublishModel model = (IaCViolationCheckRunPublishModel) checkRunPublishModel;
        StringBuilder builder = new StringBuilder();
        // The output is only this one line. Nothing from the model appears in it.
        builder.append("<a href=\"#\"><img src='").append(successImage).append("' width=18 height=18></a> The IaC Check did not find any violations.\n");
        return builder.toString();
    }

    @Override
    public String getConclusion() {
        return "success";
    }

    @Override
    public String getStatus() {
        return "completed";
    }

}
