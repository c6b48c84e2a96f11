/*
 * Builds the started migration summary: progress icon, a start notice and the migration token row,
 * with a fixed INPROGRESS status.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public class MigrationStartedMarkdown extends MigrationCheckRunMarkdown {

    private static String inProgressImage = "https://assets.example/in_progress.png";

    public MigrationStartedMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // Unlike the in-progress summary, no repository table is drawn at this stage.
        return "<a href=\"#\"><img src='" + inProgressImage + "' width=24 height=20></a> "
                + "The migration process has started. "
                + "It might take over an hour, depending on the number of integrated repositories.<br>"
                + createMigrationTokenRow();
    }

    @Override
    public String getStatus() {
        return "INPROGRESS";
    }

    @Override
    public String getDescription() {
        return "Migration started";
    }
}
