/*
 * Renders a running migration: the in-progress image, a note that it may take over an hour, a
 * table of the results so far, a break and the migration token row. The table code matches the
 * finished body line for line, so a change to the columns must be made in both. Its status is
 * running, the same as the started body.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;
import com.valsanor.bolt.model.migration.MigrationResult;

public class MigrationInProgressMarkdown extends MigrationCheckRunMarkdown {

    private static String inProgressImage = "https://resources.vendor.example/in_progress.png";

    public MigrationInProgressMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        MigrationCheckRunPublishModel checkRunMigrationInProgress = (MigrationCheckRunPublishModel) checkRunPublishModel;
        StringBuilder markdownBuilder = new StringBuilder(
                "<a href=\"#\"><img src='" +
                        inProgressImage +
                        "' width=24 height=20></a> " +
                        "The migration process is running. " +
                        "It might take over an hour, depending on the number of integrated repositories:<br>\n\n");
        markdownBuilder.append("| Repository | Migration Status | Description | \n");
        markdownBuilder.append("| ---------------  | --------------- | -------------------------- |\n");
        // With no results yet, only the header and separator lines are emitted.
        if (checkRunMigrationInProgress.getMigrationResult() != null) {
            for (MigrationResult migrationResult : checkRunMigrationInProgress.getMigrationResult()) {
                String repoFullName = migrationResult.getRepository().getFullName();
                // The status cell shows each repository's current enum name, so rows change as the
                // model is updated between publishes.
                String status = migrationResult.getStatus().name();
                String error = migrationResult.getErrorMessage();
                markdownBuilder.append("| ").append(repoFullName).append(" | ").append(status).append(" | ").append(error == null ? "" : error).append(" |\n");
            }
        }
        // Closes the table with a break before the migration token row.
        markdownBuilder.append("\n<br>\n");
        markdownBuilder.append(createMigrationTokenRow());
        return markdownBuilder.toString();
    }

    @Override
    public String getStatus() {
        return "running";
    }
}
