/*
 * Renders the body of a migration check run while it is still running: an icon and intro, a table
 * of each migration result's current status, and the migration token row. It reports status
 * in_progress with no conclusion. The table steps are the same as in the finished variant, so a
 * change to the columns must be made in both.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;
import com.valsanor.bolt.model.migration.MigrationResult;

public class MigrationInProgressMarkdown extends MigrationCheckRunMarkdown {

    private static String inProgressImage = "https://assets.example/in_progress.png";


    public MigrationInProgressMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        MigrationCheckRunPublishModel checkRunMigrationInProgress = (MigrationCheckRunPublishModel) this.checkRunPublishModel;
        StringBuilder builder = new StringBuilder("<a href=\"#\"><img src=\'" + inProgressImage +
                "\' width=24 height=20></a> The migration process is running. It might take over an hour, depending on the number of integrated repositories:<br>\n\n");
        // -------------------------------------------------------
        // Building the table
        // -------------------------------------------------------
        builder.append("| Repository | Migration Status | Description | \n");
        // The separator row has three cells to match the header above; a mismatch would stop the
        // block rendering as a table.
        builder.append("| ---------------  | --------------- | -------------------------- |\n");
        // A null result list, as well as an empty one, leaves only the header rows, which still
        // renders as an empty table.
        if (checkRunMigrationInProgress.getMigrationResult() != null) {
            for (MigrationResult migrationResult : checkRunMigrationInProgress.getMigrationResult()) {
                String repoFullName = migrationResult.getRepository().getFullName();
                String status = migrationResult.getStatus().name();
                String error = migrationResult.getErrorMessage();
                // Each row gives repository full name, the status enum name and the error message,
                // with null errors rendered as empty cells; for example org/app, IN_PROGRESS and
                // no error give | org/app | IN_PROGRESS |  |.
                builder.append("| ")
                        .append(repoFullName)
                        .append(" | ")
                        .append(status)
                        .append(" | ")
                        .append((error == null) ? "" : error)
                        .append(" |\n");
            }
        }
        // The blank line and break end the table so the token row is not parsed as another row.
        builder.append("\n<br>\n");
        builder.append(createMigrationTokenRow());
        return builder.toString();
    }

    @Override
    public String getConclusion() {
        return null;
    }

    @Override
    public String getStatus() {
        return "in_progress";
    }
}
