/*
 * Renders the body of a migration check run that failed: a failure icon, the model's error message
 * and the row from the inherited createMigrationTokenRow, on one line with no table. It reports
 * status completed with conclusion failure.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public class MigrationFailedMarkdown extends MigrationCheckRunMarkdown {
    private static String failedImage = "https://assets.example/completed_failed.png";

    public MigrationFailedMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        MigrationCheckRunPublishModel checkRunMigrationFailed = (MigrationCheckRunPublishModel) this.checkRunPublishModel;
        // The error message is concatenated as is, so a null message appears as the literal text
        // null.
        return "<a href=\"#\"><img src=\'" + failedImage +
                "\' width=18 height=18></a> The migration process has failed, due to the following reason: " +
                checkRunMigrationFailed.getErrorMessage() + "</br>" +
                createMigrationTokenRow();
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
