/*
 * Builds the opening body for a migration check run: a fixed started notice followed by the
 * migration token row, reported as INPROGRESS, without reading any migration results.
 */
package com.valsanor.bolt.bbc.service.body.checks.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public class MigrationStartedMarkdown extends MigrationCheckRunMarkdown {

    public MigrationStartedMarkdown(
        MigrationCheckRunPublishModel checkRunPublishModel
    ){
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The emoji sits on its own line, and one newline separates the notice from the token row.
        return ":mag:\n The migration process has started. It might take over an hour, depending on the number of integrated repositories." +
                "\n" + createMigrationTokenRow();
    }

    @Override
    public String getStatus() {
        return "INPROGRESS";
    }
}
