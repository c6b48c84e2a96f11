/*
 * Builds the body for a finished configuration change: a fixed success line and the support token
 * row, with the status SUCCESSFUL; the model's content is not read.
 */
package com.valsanor.bolt.bbc.service.body.checks.change;

import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;

public class ConfigurationChangeFinishedMarkdown extends ConfigurationChangeCheckRunMarkdown {


    public ConfigurationChangeFinishedMarkdown(ConfigurationChangeCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        String md = ":heavy_check_mark: Configuration change completed successfully. ";

        // The two blank-line pairs leave extra vertical space before the support token row.
        return md + "\n\n" + "\n\n" + createSupportTokenRow();
    }

    @Override
    public String getStatus() {
        return "SUCCESSFUL";
    }

}
