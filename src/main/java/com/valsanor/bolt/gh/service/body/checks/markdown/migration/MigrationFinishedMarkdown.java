/*
 * Renders the body of a migration check run that completed: a success icon and intro, a
 * three-column markdown table with one row per migration result, and the migration token row. It
 * reports status completed with conclusion success. The table is built inline here rather than
 * through a shared helper, and the in-progress variant repeats the same steps.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;
import com.valsanor.bolt.model.migration.MigrationResult;

public class MigrationFinishedMarkdown extends MigrationCheckRunMarkdown {
    private static String successImage = "https://assets.example/completed_success.png";

    public MigrationFinishedMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        MigrationCheckRunPublishModel checkRunMigrationFinished = (MigrationCheckRunPublishModel) this.checkRunPublishModel;
        StringBuilder builder = new StringBuilder("<a href=\"#\"><img src=\'" + successImage +
                "\' width=18 height=18></a> Migration completed successfully. Migrated repositories:<br>\n\n");
        // -------------------------------------------------------
        // Building the table
        // -------------------------------------------------------
        builder.append("| Repository | Migration Status | Description | \n");
        // The separator row must have as many cells as the three-column header, or the markdown
        // would not render as a table.
        builder.append("| ---------------  | --------------- | -------------------------- |\n");
        // A null result list leaves a table with only its header rows; an empty list does the
        // same.
        if (checkRunMigrationFinished.getMigrationResult() != null) {
            for (MigrationResult migrationResult : checkRunMigrationFinished.getMigrationResult()) {
                String repoFullName = migrationResult.getRepository().getFullName();
                String status = migrationResult.getStatus().name();
                String error = migrationResult.getErrorMessage();
                // Each row shows the repository full name, the status enum name and the error
                // message, with a null error rendered as an empty cell; for example a repository
                // org/app with status FAILED and error E gives | org/app | FAILED | E |.
                builder.append("| ")
                        .append(repoFullName)
                        .append(" | ")
                        .append(status)
                        .append(" | ")
                        .append((error == null) ? "" : error)
                        .append(" |\n");
            }
        }
        // The break keeps the token row from being read as a further table row.
        builder.append("\n<br>\n");
        builder.append(createMigrationTokenRow());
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
