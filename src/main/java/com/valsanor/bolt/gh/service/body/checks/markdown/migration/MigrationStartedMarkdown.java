/*
 * Renders the migration check-run body as a single line with an icon, a notice that migration has
 * started, and the migration token row; unlike the in-progress and finished variants it has no
 * table. It reports status in_progress and no conclusion.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public class MigrationStartedMarkdown extends MigrationCheckRunMarkdown {

    private static String inProgressImage = "https://assets.example/in_progress.png";


    public MigrationStartedMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The HTML break, not a blank line, separates the notice from the token row, so the body
        // stays on one paragraph.
        return "<a href=\"#\"><img src=\'" + inProgressImage +
                "\' width=24 height=20></a> The migration process has started. It might take over an hour, depending on the number of integrated repositories.</br>" +
                createMigrationTokenRow();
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
