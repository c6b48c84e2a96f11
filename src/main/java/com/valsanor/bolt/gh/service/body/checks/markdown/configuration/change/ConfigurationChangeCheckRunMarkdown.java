/*
 * Shared base for configuration change check-run bodies. Subclasses supply the markdown, status
 * and conclusion, and they reach the model through the field set by the inherited constructor.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.configuration.change;

import com.valsanor.bolt.gh.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;

/**
 * Base for configuration change check runs. The name depends on isUseLorleRixCheckNames, and
 * the title is fixed.
 */
public abstract class ConfigurationChangeCheckRunMarkdown extends CheckRunMarkdown {
    public ConfigurationChangeCheckRunMarkdown(ConfigurationChangeCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        // Only two names are possible, and the model's flag chooses between them.
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return "LorleRix Configuration Change";
        }
        return "Mend Configuration Change";
    }

    @Override
    public String getTitle() {
        return "Configuration Change";
    }
}
