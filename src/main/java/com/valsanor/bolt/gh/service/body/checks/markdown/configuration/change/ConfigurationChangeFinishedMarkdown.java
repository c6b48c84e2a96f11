/*
 * Renders the success body for a configuration change: a check-mark shortcode, a fixed sentence
 * and the support token row. It reads nothing from the model.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.configuration.change;

import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;

public class ConfigurationChangeFinishedMarkdown extends ConfigurationChangeCheckRunMarkdown {

    public ConfigurationChangeFinishedMarkdown(ConfigurationChangeCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        StringBuilder builder = new StringBuilder();
        // An emoji shortcode stands in for the image icon that the other bodies use.
        builder.append(":heavy_check_mark: Configuration change completed successfully. <br>\n<br>\n");
        builder.append(createSupportTokenRow());
        return builder.toString();
    }

    @Override
    public String getConclusion() {
        return "success";
    }

    @Override
    public String getStatus() {
        return "completed";
    }

}
