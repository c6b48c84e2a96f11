/*
 * Shared base for the migration summaries: it picks the check name from a flag on the publish
 * model, reports the fixed "migration" type, and gives subclasses buildTable to list
 * per-repository results. Subclasses supply the headline, status and description, and add the base
 * class migration token row.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown.migration;

import com.valsanor.bolt.bb.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;
import com.valsanor.bolt.model.migration.MigrationResult;
import com.valsanor.bolt.service.ScmService;

/**
 * Base for the migration check runs. It fixes the name and the "migration" type, and draws the
 * table of migrated repositories.
 */
public abstract class MigrationCheckRunMarkdown extends CheckRunMarkdown {

    /**
     * Shared cell styles giving every header and data cell a grey border and 8px padding.
     */
    private static final String TD = "<td style='border:1px solid grey; padding: 8px;'>";
    private static final String TH = "<th style='border:1px solid grey; padding: 8px;'>";

    public MigrationCheckRunMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        // The flag on the publish model chooses between the old and current migration names held
        // as ScmService constants.
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return ScmService.MIGRATION_CHECK_RUN_NAME_OLD;
        }
        return ScmService.MIGRATION_CHECK_RUN_NAME;
    }

    @Override
    public String getType() {
        // Fixed type shared by all four migration summaries.
        return "migration";
    }

    /**
     * One row per repository with its migration status and error; a null result list gives only
     * the header.
     */
    protected void buildTable(StringBuilder builder, MigrationCheckRunPublishModel model) {
        builder.append("<table style='border:1px solid grey; border-collapse:collapse;'><thead><tr>")
                .append(TH).append("Repository</th>").append(TH).append("Migration Status</th>").append(TH).append("Description</th>")
                .append("</tr></thead><tbody>");
        // Guards against a null list only; an empty list also gives a header-only table.
        if (model.getMigrationResult() != null) {
            for (MigrationResult migrationResult : model.getMigrationResult()) {
                String error = migrationResult.getErrorMessage();
                // Each result must carry a repository and a status, or this line throws
                // NullPointerException. The status cell shows the enum constant name, and a null
                // error shows as an empty cell.
                builder.append("<tr>").append(TD).append(migrationResult.getRepository().getFullName()).append("</td>")
                        .append(TD).append(migrationResult.getStatus().name()).append("</td>")
                        .append(TD).append(error == null ? "" : error).append("</td></tr>");
            }
        }
        builder.append("</tbody></table>");
    }
}
