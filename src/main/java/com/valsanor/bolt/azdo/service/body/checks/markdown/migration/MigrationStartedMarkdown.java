/*
 * Renders the first notice of a migration: an icon, a fixed message and the support token row,
 * with no table because no results exist yet. The pull request check is PENDING, the same as the
 * in-progress state.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.migration;

import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public class MigrationStartedMarkdown extends MigrationCheckRunMarkdown {
    private static String inProgressImage = "https://static-assets.example/in_progress.png";

    public MigrationStartedMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // No model data is read here, so the text is the same for every model apart from the
        // support token row.
        return "<a href=\"#\"><img src='" + inProgressImage + "' width=24 height=20></a>" +
                " The migration process has started. It might take over an hour, " +
                "depending on the number of integrated repositories.<br>" +
                createSupportTokenRow();
    }

    @Override
    public AzdoPullRequestCheckStatusType getPullRequestCheckStatus() {
        return AzdoPullRequestCheckStatusType.PENDING;
    }

}
