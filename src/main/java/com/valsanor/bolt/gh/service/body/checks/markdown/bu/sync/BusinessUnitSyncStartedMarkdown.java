/*
 * Renders the body posted when a business unit sync starts. It shows the in-progress icon and a
 * notice that the run may take hours, followed by the support token row. There is no counts table,
 * and the status is in_progress with no conclusion.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.bu.sync;

import com.valsanor.bolt.model.markdown.checkrun.BusinessUnitSyncCheckRunPublishModel;

public class BusinessUnitSyncStartedMarkdown extends BusinessUnitSyncCheckRunMarkdown {

    private static String inProgressImage = "https://assets.example/in_progress.png";

    public BusinessUnitSyncStartedMarkdown(BusinessUnitSyncCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {

        // <a href="#"><img src='${resourcePath}' width=24 height=20></a> The sync process has started.

        StringBuilder builder = new StringBuilder();
        builder.append("<a href=\"#\"><img src='").append(inProgressImage).append("' width=24 height=20></a> The sync process has started. It might take several hours to complete, depending on the number of integrated organizations.\n\n");
        builder.append(createSupportTokenRow());
        return builder.toString();
    }

    @Override
    public String getConclusion() {
        // A null conclusion goes with the in_progress status, as in the running body.
        return null;
    }

    @Override
    public String getStatus() {
        return "in_progress";
    }
}
