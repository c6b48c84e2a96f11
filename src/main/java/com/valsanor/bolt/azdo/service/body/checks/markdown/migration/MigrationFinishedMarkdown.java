/*
 * Renders a completed migration as a heading and a three-column table, followed by a break and the
 * support token row. The columns are repository, migration status and error description, with one
 * row per migration result. The table is built inline here rather than through a shared helper.
 * The pull request check status is inherited.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;
import com.valsanor.bolt.model.migration.MigrationResult;

public class MigrationFinishedMarkdown extends MigrationCheckRunMarkdown {

    private static String successImage = "https://static-assets.example/completed_success.png";

    public MigrationFinishedMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        MigrationCheckRunPublishModel checkRunMigrationFinished = (MigrationCheckRunPublishModel) checkRunPublishModel;
        // The trailing blank line after the heading lets the table start as its own markdown
        // block.
        StringBuilder builder = new StringBuilder(
                "<a href=\"#\"><img src='" + successImage + "' width=20 height=20></a>" +
                        " Migration completed successfully. Migrated repositories:<br>" + "\n\n");
        builder.append("| Repository | Migration Status | Description | \n");
        builder.append("| ---------------  | --------------- | -------------------------- |\n");

        // A null result list leaves a table with only its header and separator rows.
        if (checkRunMigrationFinished.getMigrationResult() != null) {
            for (MigrationResult migrationResult : checkRunMigrationFinished.getMigrationResult()) {
                String repoFullName = migrationResult.getRepository().getFullName();
                String status = migrationResult.getStatus().name();
                String error = migrationResult.getErrorMessage();

                // The status is the enum constant name, and a null error becomes an empty
                // Description cell instead of the text null.
                builder.append("| ").append(repoFullName).append(" | ")
                        .append(status).append(" | ")
                        .append(error == null ? "" : error).append(" |").append("\n");
            }
        }

        builder.append("\n<br>\n");
        builder.append(createSupportTokenRow());
        return builder.toString();
    }

}
