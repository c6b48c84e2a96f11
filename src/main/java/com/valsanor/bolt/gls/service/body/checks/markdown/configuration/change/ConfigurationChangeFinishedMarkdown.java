/*
 * Builds the successful configuration-change body, a fixed completion sentence followed by the
 * support token row, with status success. Nothing in the model except the naming flag read by the
 * base class affects the output.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.configuration.change;

import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;

public class ConfigurationChangeFinishedMarkdown extends ConfigurationChangeCheckRunMarkdown {

    public ConfigurationChangeFinishedMarkdown(ConfigurationChangeCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        return ":heavy_check_mark: Configuration change " +
                "completed successfully. <br>\n" +
                "<br>\n" + createSupportTokenRow();
    }

    @Override
    public String getStatus() {
        return "success";
    }
}
