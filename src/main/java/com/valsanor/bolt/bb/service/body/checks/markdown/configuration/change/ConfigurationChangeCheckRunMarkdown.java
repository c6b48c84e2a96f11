/*
 * Base for configuration-change check-run bodies. It fixes the check name and type for every
 * subclass, so the failed and finished variants supply only the body, status and description.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown.configuration.change;

import com.valsanor.bolt.bb.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;

public abstract class ConfigurationChangeCheckRunMarkdown extends CheckRunMarkdown {

    public ConfigurationChangeCheckRunMarkdown(ConfigurationChangeCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        // The model flag picks which of two fixed check names is shown; the flag is read on every
        // call.
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return  "LorleRix Configuration Change";
        }
        return "Mend Configuration Change";
    }

    @Override
    public String getType() {
        // Both configuration-change subclasses inherit this type string.
        return "configuration-change";
    }
}
