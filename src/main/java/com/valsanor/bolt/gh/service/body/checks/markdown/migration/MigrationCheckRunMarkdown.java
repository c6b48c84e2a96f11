/*
 * Base for the configuration-migration check-run bodies that sets only the check name and title;
 * each subclass supplies its own markdown, status and conclusion.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.migration;

import com.valsanor.bolt.gh.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public abstract class MigrationCheckRunMarkdown extends CheckRunMarkdown {

    public MigrationCheckRunMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        // The name depends on a flag on the publish model, matching how the manual-scan base picks
        // its name.
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return "LorleRix Configuration Migration";
        }

        return "Mend Configuration Migration";
    }

    @Override
    public String getTitle() {
        return "Configuration Migration";
    }
}
