/*
 * Builds the running migration summary: progress icon, a notice about duration, the repository
 * results table and the migration token row, with a fixed INPROGRESS status.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public class MigrationInProgressMarkdown extends MigrationCheckRunMarkdown {

    private static String inProgressImage = "https://assets.example/in_progress.png";

    public MigrationInProgressMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // This icon is drawn 24 by 20, unlike the 18 by 18 success and failure icons.
        StringBuilder builder = new StringBuilder("<a href=\"#\"><img src='" + inProgressImage + "' width=24 height=20></a> "
                + "The migration process is running. "
                + "It might take over an hour, depending on the number of integrated repositories:<br>\n");
        // Shows results so far; a null result list gives only the header row.
        buildTable(builder, (MigrationCheckRunPublishModel) checkRunPublishModel);
        builder.append("<br>\n").append(createMigrationTokenRow());
        return builder.toString();
    }

    @Override
    public String getStatus() {
        // Same status as MigrationStartedMarkdown, so only the markdown and description tell the
        // two apart.
        return "INPROGRESS";
    }

    @Override
    public String getDescription() {
        return "Migration in progress";
    }
}
