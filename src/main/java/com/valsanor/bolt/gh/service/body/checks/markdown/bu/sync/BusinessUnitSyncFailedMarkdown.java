/*
 * Renders the body for a business unit sync that failed. It shows a failure icon, the model's
 * error message and the inherited support token row, with status completed and conclusion failure.
 * Unlike the finished and in-progress bodies, it draws no counts table.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.bu.sync;

import com.valsanor.bolt.model.markdown.checkrun.BusinessUnitSyncCheckRunPublishModel;

public class BusinessUnitSyncFailedMarkdown  extends BusinessUnitSyncCheckRunMarkdown {

    private static String failedImage = "https://assets.example/completed_failed.png";

    public BusinessUnitSyncFailedMarkdown(BusinessUnitSyncCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {

        BusinessUnitSyncCheckRunPublishModel model = (BusinessUnitSyncCheckRunPublishModel)checkRunPublishModel;

        // <a href="#"><img src='${resourcePath}' width=18 height=18></a> The sync process has failed, due to the following reason: ${errorMessage}
        StringBuilder builder = new StringBuilder();
        // The error message is appended as-is, so a null message prints the text null in the body.
        builder.append("<a href=\"#\"><img src='").append(failedImage).append("' width=18 height=18></a> The sync process has failed, due to the following reason: ").append(model.getErrorMessage()).append("\n\n");
        builder.append(createSupportTokenRow());
        return builder.toString();
    }

    @Override
    public String getConclusion() {
        return "failure";
    }

    @Override
    public String getStatus() {
        return "completed";
    }

}
