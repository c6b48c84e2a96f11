/*
 * Builds the finished migration summary: success icon, a sentence, the repository results table
 * from buildTable and the migration token row, with a fixed SUCCESSFUL status.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public class MigrationFinishedMarkdown extends MigrationCheckRunMarkdown {

    private static String successImage = "https://assets.example/completed_success.png";

    public MigrationFinishedMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The builder starts with the icon and headline so buildTable can append the table
        // directly after them.
        StringBuilder builder = new StringBuilder("<a href=\"#\"><img src='" + successImage + "' width=18 height=18></a> "
                + "Migration completed successfully. Migrated repositories:<br>\n");
        // Goes through the base class table, so a null result list gives only the header row.
        buildTable(builder, (MigrationCheckRunPublishModel) checkRunPublishModel);
        builder.append("<br>\n").append(createMigrationTokenRow());
        return builder.toString();
    }

    @Override
    public String getStatus() {
        return "SUCCESSFUL";
    }

    @Override
    public String getDescription() {
        return "Migration finished";
    }
}
