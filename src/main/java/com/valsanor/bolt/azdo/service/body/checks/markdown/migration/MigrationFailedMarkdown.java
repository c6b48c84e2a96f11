/*
 * Renders the failure state of a migration: a failure icon, the model's error message and the
 * support token row. It reports the pull request check as ERROR. Commit state and description are
 * not overridden here, so they come from the parent classes.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.migration;

import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public class MigrationFailedMarkdown extends MigrationCheckRunMarkdown{

    private static String failedImage = "https://static-assets.example/completed_failed.png";

    public MigrationFailedMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // Cast to the migration model, the only type the constructor accepts, so that
        // getErrorMessage can be read.
        MigrationCheckRunPublishModel checkRunMigrationFailed = (MigrationCheckRunPublishModel) checkRunPublishModel;
        return "<a href=\"#\"><img src='" + failedImage + "' width=20 height=20></a>" +
                " The migration process has failed, due to the following reason: " + checkRunMigrationFailed.getErrorMessage() + "<br>" +
                createSupportTokenRow();
    }

    @Override
    public AzdoPullRequestCheckStatusType getPullRequestCheckStatus() {
        return AzdoPullRequestCheckStatusType.ERROR;
    }
}
