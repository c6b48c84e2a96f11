/*
 * Builds the failed configuration-change body: a failure icon, the model's error message as the
 * whole explanation, and two line breaks before the support-token row. The check name and type
 * come from the parent class.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown.configuration.change;

import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;

/**
 * Publishing a check-run with configuration change failed status markdown data
 */
public class ConfigurationChangeFailedMarkdown extends ConfigurationChangeCheckRunMarkdown {

    private static String failedImage = "https://assets.example/completed_failed.png";

    public ConfigurationChangeFailedMarkdown(ConfigurationChangeCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The cast depends on the constructor taking a ConfigurationChangeCheckRunPublishModel;
        // getErrorMessage exists only on that subtype.
        ConfigurationChangeCheckRunPublishModel model = (ConfigurationChangeCheckRunPublishModel) checkRunPublishModel;
        // No fixed lead-in text comes before the error message, so the message has to read as a
        // full sentence on its own.
        return "<a href=\"#\">" +
                "<img src='" + failedImage + "' width=18 height=18></a> " +
                model.getErrorMessage() +
                "</br>\n" +
                "</br>\n" +
                createSupportTokenRow();
    }

    @Override
    public String getStatus() {
        return "FAILED";
    }

    @Override
    public String getDescription() {
        return "Configuration change has failed validation.";
    }

}
