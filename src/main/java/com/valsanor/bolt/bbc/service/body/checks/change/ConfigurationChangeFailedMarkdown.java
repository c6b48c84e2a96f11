/*
 * Builds the body for a failed configuration change: the model's error message after a cross
 * emoji, then the support token row from the base class, with the status FAILED.
 */
package com.valsanor.bolt.bbc.service.body.checks.change;

import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;

public class ConfigurationChangeFailedMarkdown extends ConfigurationChangeCheckRunMarkdown {


    public ConfigurationChangeFailedMarkdown(ConfigurationChangeCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The cast relies on the model given to the constructor, which only takes this model type.
        ConfigurationChangeCheckRunPublishModel model = (ConfigurationChangeCheckRunPublishModel) checkRunPublishModel;
        String md = ":x: "+model.getErrorMessage();

		// The blank line keeps the support token row in its own paragraph, apart from the error
		// text.
		return md + "\n\n" + createSupportTokenRow();
    }

    @Override
    public String getStatus() {
        return "FAILED";
    }

}
