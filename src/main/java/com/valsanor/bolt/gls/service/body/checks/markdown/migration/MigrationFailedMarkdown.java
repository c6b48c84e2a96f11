/*
 * Renders a failed migration as one line: the failure image, the model's error message as the
 * reason, a break and the migration token row. Its status is failed.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public class MigrationFailedMarkdown extends MigrationCheckRunMarkdown {

    private static String failedImage = "https://resources.vendor.example/completed_failed.png";

    public MigrationFailedMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The constructor only accepts this model type, so the cast matches what was passed in.
        MigrationCheckRunPublishModel checkRunMigrationFailed = (MigrationCheckRunPublishModel) checkRunPublishModel;
        // Unlike the manual-scan failure body, this one ends with createMigrationTokenRow rather
        // than the support-token row.
        String markdownBuilder = "<a href=\"#\"><img src='" +
                failedImage +
                "' width=20 height=20></a> " +
                "The migration process has failed, due to the following reason: " +
                checkRunMigrationFailed.getErrorMessage() +
                "<br>" +
                createMigrationTokenRow();
        return markdownBuilder;
    }

    @Override
    public String getStatus() {
        return "failed";
    }

}
