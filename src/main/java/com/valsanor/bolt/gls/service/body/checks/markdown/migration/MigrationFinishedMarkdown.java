/*
 * Renders a completed migration: a success image and heading, then a table with one row per
 * migration result giving repository, status and error text, a break, and the migration token row.
 * The table is built inline here rather than through a shared helper. It has three columns,
 * against the manual-scan table's five. Its status is success.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;
import com.valsanor.bolt.model.migration.MigrationResult;

public class MigrationFinishedMarkdown extends MigrationCheckRunMarkdown {

    private static String successImage = "https://resources.vendor.example/completed_success.png";

    public MigrationFinishedMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        MigrationCheckRunPublishModel checkRunMigrationFinished = (MigrationCheckRunPublishModel) checkRunPublishModel;
        StringBuilder markdownBuilder = new StringBuilder(
                "<a href=\"#\"><img src='" +
                        successImage +
                        "' width=20 height=20></a> " +
                        "Migration completed successfully. Migrated repositories:<br>\n\n");
        // The header and separator are written even when no results exist, so a null list yields a
        // table with no data rows.
        markdownBuilder.append("| Repository | Migration Status | Description | \n");
        markdownBuilder.append("| ---------------  | --------------- | -------------------------- |\n");
        if (checkRunMigrationFinished.getMigrationResult() != null) {
            for (MigrationResult migrationResult : checkRunMigrationFinished.getMigrationResult()) {
                String repoFullName = migrationResult.getRepository().getFullName();
                // The status cell is the status enum constant's name() exactly as declared.
                String status = migrationResult.getStatus().name();
                String error = migrationResult.getErrorMessage();
                // A null error message gives an empty description cell instead of the text null.
                markdownBuilder.append("| ").append(repoFullName).append(" | ").append(status).append(" | ").append(error == null ? "" : error).append(" |\n");
            }
        }
        markdownBuilder.append("\n<br>\n");
        markdownBuilder.append(createMigrationTokenRow());
        return markdownBuilder.toString();
    }

    @Override
    public String getStatus() {
        return "success";
    }
}
