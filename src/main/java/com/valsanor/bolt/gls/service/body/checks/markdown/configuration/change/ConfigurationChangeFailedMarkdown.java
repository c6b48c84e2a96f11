/*
 * Builds the failed configuration-change body: a linked status icon, the model's error message,
 * then the support token row. The status is always reported as failed.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.configuration.change;

import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;

public class ConfigurationChangeFailedMarkdown extends ConfigurationChangeCheckRunMarkdown {
    private static String failedImage = "https://resources.acme.example/completed_failed.png";

    public ConfigurationChangeFailedMarkdown(ConfigurationChangeCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The cast holds because the only constructor accepts a configuration-change model.
        ConfigurationChangeCheckRunPublishModel model = (ConfigurationChangeCheckRunPublishModel) checkRunPublishModel;

        return "<a href=\"#\">"+
                "<img src='" + failedImage + "' width=18 height=18>" +
                "</a> " + model.getErrorMessage() +
                "</br></br>" + createSupportTokenRow();
    }

    @Override
    public String getStatus() {
        return "failed";
    }
}
