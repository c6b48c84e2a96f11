/*
 * Builds the success-state body for a migration check run: a heading, a three-column Markdown
 * table with one row per migration result, then the migration token row, reported as SUCCESSFUL.
 * The row loop matches the one in MigrationInProgressMarkdown, so a change to either table's
 * format needs the same change in the other.
 */
package com.valsanor.bolt.bbc.service.body.checks.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;
import com.valsanor.bolt.model.migration.MigrationResult;

public class MigrationFinishedMarkdown extends MigrationCheckRunMarkdown {

    public MigrationFinishedMarkdown(
        MigrationCheckRunPublishModel checkRunPublishModel
    ) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        MigrationCheckRunPublishModel checkRunMigrationFinished =
                (MigrationCheckRunPublishModel) checkRunPublishModel;

        StringBuilder builder = new StringBuilder(
            ":white_check_mark: Migration completed successfully. Migrated repositories:\n\n\n");
        // The header declares three columns, matching the three cells each row appends.
        builder.append("| Repository | Migration Status | Description | \n");
        builder.append("| ---------------  | --------------- | -------------------------- |\n");

        // A null result list leaves only the header and separator lines, with no rows.
        if (checkRunMigrationFinished.getMigrationResult() != null) {
            for (MigrationResult migrationResult : checkRunMigrationFinished.getMigrationResult()) {

                String repoFullName = migrationResult.getRepository().getFullName();
                String status = migrationResult.getStatus().name();
                String error = migrationResult.getErrorMessage();

                // For repository org/app, status name S and a null error, this appends | org/app |
                // S |  | followed by a newline.
                builder.append("| ")
                        .append(repoFullName).append(" | ")
                        .append(status).append(" | ")
                        .append(error == null ? "" : error)
                        .append(" |\n");

            }
        }
        // Three newlines separate the table from the token row so that row is not read as part of
        // the table.
        builder.append("\n\n\n");
        builder.append(createMigrationTokenRow());
        return builder.toString();
    }

    @Override
    public String getStatus() {
        return "SUCCESSFUL";
    }
}
