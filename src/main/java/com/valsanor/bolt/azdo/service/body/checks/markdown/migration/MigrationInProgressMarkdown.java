/*
 * Renders a running migration with the same table as the completed state, wrapped by a heading and
 * the support token row. Each migration result gives one row with its repository, status name and
 * error. Only the icon, the heading text and the pull request check status differ. The status is
 * PENDING, so the check stays unresolved until a later state is published. The table code repeats
 * the finished renderer's, so a column change must be made in both classes.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.migration;

import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;
import com.valsanor.bolt.model.migration.MigrationResult;

public class MigrationInProgressMarkdown extends MigrationCheckRunMarkdown {
    private static String inProgressImage = "https://static-assets.example/in_progress.png";

    public MigrationInProgressMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        MigrationCheckRunPublishModel checkRunMigrationInProgress = (MigrationCheckRunPublishModel) checkRunPublishModel;
        // The heading's blank line separates it from the table, which needs its own block to
        // render as markdown.
        StringBuilder builder = new StringBuilder(
                "<a href=\"#\"><img src='" + inProgressImage + "' width=24 height=20></a>" +
                        " The migration process is running. It might take over an hour, depending on the number of integrated repositories:<br>" + "\n\n");
        builder.append("| Repository | Migration Status | Description | \n");
        builder.append("| ---------------  | --------------- | -------------------------- |\n");

        // With no result list yet, only the header and separator are written, which shows an empty
        // table while migration starts.
        if (checkRunMigrationInProgress.getMigrationResult() != null) {
            for (MigrationResult migrationResult : checkRunMigrationInProgress.getMigrationResult()) {
                String repoFullName = migrationResult.getRepository().getFullName();
                String status = migrationResult.getStatus().name();
                String error = migrationResult.getErrorMessage();

                // Null errors become empty cells. The status column shows each result's current
                // enum name, so a refreshed comment shows progress per repository.
                builder.append("| ").append(repoFullName).append(" | ")
                        .append(status).append(" | ")
                        .append(error == null ? "" : error).append(" |").append("\n");
            }
        }

        builder.append("\n<br>\n");
        builder.append(createSupportTokenRow());
        return builder.toString();
    }

    /**
     * PENDING keeps the check open while repositories are still being migrated.
     */
    @Override
    public AzdoPullRequestCheckStatusType getPullRequestCheckStatus() {
        return AzdoPullRequestCheckStatusType.PENDING;
    }


}
