/*
 * Renders the body for a business unit sync that finished successfully. It shows a success icon,
 * the shared counts table without the pending rows, a break and the support token row, with status
 * completed and conclusion success.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.bu.sync;

import com.valsanor.bolt.model.markdown.checkrun.BusinessUnitSyncCheckRunPublishModel;

public class BusinessUnitSyncFinishedMarkdown  extends BusinessUnitSyncCheckRunMarkdown {

    private static String successImage = "https://assets.example/completed_success.png";

    public BusinessUnitSyncFinishedMarkdown(BusinessUnitSyncCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {

        // <a href="#"><img src='${resourcePath}' width=18 height=18></a> The sync process has completed successfully:
        StringBuilder builder = new StringBuilder();
        builder.append("<a href=\"#\"><img src='").append(successImage).append("' width=18 height=18></a> The sync process has completed successfully:\n\n");

        // With false, only the installations, successful and failed rows can appear.
        createTable(builder, false);

        // The break keeps the token row apart from the closing table tag.
        builder.append("\n<br>\n");
        builder.append(createSupportTokenRow());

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
