/*
 * Builds the failed migration summary: failure icon, the model's error message and the migration
 * token row, with a fixed FAILED status.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public class MigrationFailedMarkdown extends MigrationCheckRunMarkdown {

    private static String failedImage = "https://assets.example/completed_failed.png";

    public MigrationFailedMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // String concatenation turns a null error message into the text "null"; unlike the
        // finished and in-progress summaries, no repository table is drawn.
        return "<a href=\"#\"><img src='" + failedImage + "' width=18 height=18></a> "
                + "The migration process has failed, due to the following reason: "
                + ((MigrationCheckRunPublishModel) checkRunPublishModel).getErrorMessage() + "<br>"
                + createMigrationTokenRow();
    }

    @Override
    public String getStatus() {
        // Always FAILED, regardless of the model.
        return "FAILED";
    }

    @Override
    public String getDescription() {
        return "Migration failed";
    }
}
