/*
 * Renders the IaC result when no violations are found, as a single success-icon line with no table
 * and no token row. The commit state is SUCCEEDED and the pull-request status is inherited.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.iac;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitStateType;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;

public class NoIaCViolationsMarkdown extends IaCViolationCheckRunMarkdown {
    private static String successImage = "https://images.example/completed_success.png";

    public NoIaCViolationsMarkdown(IaCViolationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        IaCViolationCheckRunPublishModel model = (IaCViolationCheckRunPublishModel) checkRunPublishModel;
        StringBuilder builder = new StringBuilder();
        // Unlike the found variant, no scan-token row is appended after this line.
        builder.append("<a href=\"#\"><img src='").append(successImage).append("' width=18 height=18></a> The IaC Check did not find any violations.\n");
        return builder.toString();
    }

    @Override
    protected AzdoCommitStateType getAzdoCommitStateType()
    {
        // Returns SUCCEEDED unconditionally; unlike the license no-violations renderer, no
        // strict-mode check is made here.
        return AzdoCommitStateType.SUCCEEDED;
    }

    @Override
    protected String getCommitStatusDescription()
    {
        return "No IaC violations detected";
    }
}
