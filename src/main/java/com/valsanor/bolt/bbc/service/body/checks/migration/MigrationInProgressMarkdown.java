/*
 * Builds the running-state body for a migration check run. It writes a progress heading, a
 * three-column Markdown table with one row per migration result showing its current status, then
 * the migration token row. getStatus reports INPROGRESS, the same value MigrationStartedMarkdown
 * returns. The table code is the same as in MigrationFinishedMarkdown, so a layout change needs to
 * be made in both.
 */
package com.valsanor.bolt.bbc.service.body.checks.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;
import com.valsanor.bolt.model.migration.MigrationResult;

public class MigrationInProgressMarkdown extends MigrationCheckRunMarkdown{

    public MigrationInProgressMarkdown(
        MigrationCheckRunPublishModel checkRunPublishModel
    ){
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {

        MigrationCheckRunPublishModel checkRunMigrationInProgress =
                (MigrationCheckRunPublishModel)checkRunPublishModel;
        // The newline after the emoji puts the running notice on its own line.
        StringBuilder builder = new StringBuilder(
            ":mag: \nThe migration process is running. It might take over an hour, depending on the number of integrated repositories:\n\n\n");
        builder.append("| Repository | Migration Status | Description | \n");
        builder.append("| ---------------  | --------------- | -------------------------- |\n");

        // A null result list leaves only the header and separator lines, with no rows.
        if (checkRunMigrationInProgress.getMigrationResult() != null) {
            for (MigrationResult migrationResult : checkRunMigrationInProgress.getMigrationResult()) {

                String repoFullName = migrationResult.getRepository().getFullName();
                String status = migrationResult.getStatus().name();
                String error = migrationResult.getErrorMessage();

                // For repository org/app, status name S and error e, this appends | org/app | S |
                // e | followed by a newline; a null error leaves the last cell empty.
                builder.append("| ")
                        .append(repoFullName).append(" | ")
                        .append(status).append(" | ")
                        .append(error == null ? "" : error)
                        .append(" |\n");

            }
        }
        // Three newlines keep the token row from being read as another table row.
        builder.append("\n\n\n");
        builder.append(createMigrationTokenRow());
        return builder.toString();
    }

    @Override
    public String getStatus() {
        return "INPROGRESS";
    }
}
