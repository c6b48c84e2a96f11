/*
 * Builds the failed-state body for a migration check run: a failure line with the model's error
 * message, one newline, then the inherited migration token row, reported with status FAILED.
 */
package com.valsanor.bolt.bbc.service.body.checks.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public class MigrationFailedMarkdown extends MigrationCheckRunMarkdown {

    public MigrationFailedMarkdown(
        MigrationCheckRunPublishModel checkRunPublishModel
    ){
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {

        // The cast relies on the constructor having received a MigrationCheckRunPublishModel; the
        // result list is not read here.
        MigrationCheckRunPublishModel checkRunMigrationFailed =
                (MigrationCheckRunPublishModel) checkRunPublishModel;
        return (":x: The migration process has failed, due to the following reason: " +
                checkRunMigrationFailed.getErrorMessage() + "\n" + createMigrationTokenRow());
    }

    @Override
    public String getStatus() {
        return "FAILED";
    }
}
