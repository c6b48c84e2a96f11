/*
 * Renders the body for a business unit sync that is still running. It shows an in-progress icon,
 * the counts table including the total-to-sync and pending rows, and the support token row. It
 * reports status in_progress with no conclusion.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.bu.sync;

import com.valsanor.bolt.model.markdown.checkrun.BusinessUnitSyncCheckRunPublishModel;

public class BusinessUnitSyncInProgressMarkdown extends BusinessUnitSyncCheckRunMarkdown {

    private static String inProgressImage = "https://assets.example/in_progress.png";

    public BusinessUnitSyncInProgressMarkdown(BusinessUnitSyncCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {

        StringBuilder builder = new StringBuilder();

        // <a href="#"><img src='${resourcePath}' width=24 height=20></a> The sync process is running. It might take several hours to complete, depending on the number of integrated organizations:
        builder.append("<a href=\"#\"><img src='").append(inProgressImage).append("' width=24 height=20></a> The sync process is running. It might take several hours to complete, depending on the number of integrated organizations:\n\n");

        // true adds the total-to-sync row, which holds a placeholder until discrepancies are
        // known, and the pending row once some syncs have been counted.
        createTable(builder, true);

        builder.append("\n<br>\n");
        builder.append(createSupportTokenRow());

        return builder.toString();
    }

    @Override
    public String getConclusion() {
        // The conclusion is left null because it is paired with an in_progress status.
        return null;
    }

    @Override
    public String getStatus() {
        return "in_progress";
    }
}
