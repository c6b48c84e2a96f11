/*
 * Builds the body shown when the IaC check finds nothing: a single success line, with the status
 * SUCCESSFUL.
 */
package com.valsanor.bolt.bbc.service.body.checks.iac;

import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;

public class NoIaCViolationsMarkdown extends IaCViolationCheckRunMarkdown {

    public NoIaCViolationsMarkdown(IaCViolationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        IaCViolationCheckRunPublishModel model = (IaCViolationCheckRunPublishModel) checkRunPublishModel;
        StringBuilder builder = new StringBuilder();
        builder.append(":white_check_mark:")
                .append("' width=18 height=18></a> The IaC Check did not find any violations.\n");
        // Unlike the other bodies, this one adds no scan token row.
        return builder.toString();
    }

    @Override
    public String getStatus() {
        // The status is SUCCESSFUL whatever the model holds; strict mode is not checked here.
        return "SUCCESSFUL";
    }
}
