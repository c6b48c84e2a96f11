/*
 * Builds the IaC check-run body when no violations are found: a success icon and one fixed
 * sentence, with no table and no token row. Its status is SUCCESSFUL, and it sets the same "iac"
 * type as the found-violations variant.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown.iac;

import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;

/**
 * Publishing a check-run with no IaC violations found markdown data.
 */
public class NoIaCViolationsMarkdown extends IaCViolationCheckRunMarkdown {

    private static String successImage = "https://assets.example/completed_success.png";

    public NoIaCViolationsMarkdown(IaCViolationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        IaCViolationCheckRunPublishModel eldPublishModel = (IaCViolationCheckRunPublishModel) this.checkRunPublishModel;
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder
                .append("<a href=\"#\"><img src='")
                .append(successImage)
                .append("' width=18 height=18></a> ")
                .append("The IaC Check did not find any violations.")
                .append("\n");

        // Unlike the other bodies, this one ends with a newline and adds neither a support-token
        // row nor a scan-token row.
        return stringBuilder.toString();
    }

    @Override
    public String getStatus() {
        return "SUCCESSFUL";
    }

    @Override
    public String getType() {
        // The IaC parent class does not set a type, so each IaC subclass returns "iac" itself.
        return "iac";
    }

    @Override
    public String getDescription() {
        return "No IaC violations were detected";
    }
}
