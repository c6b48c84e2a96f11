/*
 * Renders the start of a migration as one line: the in-progress image, a duration note and the
 * migration token row, with no results table. It reports running, not pending as the manual-scan
 * started body does.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.migration;

import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public class MigrationStartedMarkdown extends MigrationCheckRunMarkdown {

    private static String inProgressImage = "https://resources.vendor.example/in_progress.png";

    public MigrationStartedMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        String markdownBuilder = "<a href=\"#\"><img src='" +
                inProgressImage +
                "' width=24 height=20></a> " +
                "The migration process has started. " +
                "It might take over an hour, depending on the number of integrated repositories." +
                "<br>" +
                createMigrationTokenRow();
        return markdownBuilder;
    }

    /**
     * Returns the same status string as MigrationInProgressMarkdown; the two differ only in body
     * text.
     */
    @Override
    public String getStatus() {
        return "running";
    }
}
