/*
 * Shared base for the configuration-change check-run bodies. It picks the check's display name
 * from the model's naming flag and returns a fixed hidden header name. Each subclass supplies the
 * body text and the status.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.configuration.change;

import com.valsanor.bolt.gls.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;

public abstract class ConfigurationChangeCheckRunMarkdown extends CheckRunMarkdown {

    public ConfigurationChangeCheckRunMarkdown(ConfigurationChangeCheckRunPublishModel checkRunPublishModel){
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return "Initech Configuration Change";
        } else {
            return "Acme Configuration Change";
        }
    }

    @Override
    public String getCommentHiddenHeaderName() {
        return "MEND-CONFIGURATION-CHANGE";
    }

}
