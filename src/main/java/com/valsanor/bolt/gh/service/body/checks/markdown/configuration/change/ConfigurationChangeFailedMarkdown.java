/*
 * Renders the body for a configuration change that failed. It shows a failure icon, the model's
 * error message and the support token row, with status completed and conclusion failure.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.configuration.change;

import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;

public class ConfigurationChangeFailedMarkdown extends ConfigurationChangeCheckRunMarkdown {

    private static String failedImage = "https://assets.example/completed_failed.png";

    public ConfigurationChangeFailedMarkdown(ConfigurationChangeCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {

        ConfigurationChangeCheckRunPublishModel model = (ConfigurationChangeCheckRunPublishModel) checkRunPublishModel;

        StringBuilder builder = new StringBuilder();
        // Unlike the sync failure body, the error message gets no lead-in phrase. HTML breaks, not
        // blank lines, separate it from the token row.
        builder.append("<a href=\"#\"><img src='").append(failedImage).append("' width=18 height=18></a> ")
                .append(model.getErrorMessage())
                .append("</br></br>")
                .append(createSupportTokenRow());
        return builder.toString();
    }

    @Override
    public String getConclusion() {
        return "failure";
    }

    @Override
    public String getStatus() {
        return "completed";
    }

}
