/*
 * Builds the successful configuration-change body: a fixed line and a blank line, then the
 * support-token row. The model is not read beyond what the parent class and createSupportTokenRow
 * use.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown.configuration.change;

import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;

/**
 * Publishing a check-run with configuration change finished status markdown data
 */
public class ConfigurationChangeFinishedMarkdown extends ConfigurationChangeCheckRunMarkdown {

    public ConfigurationChangeFinishedMarkdown(ConfigurationChangeCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // This body starts with an emoji escape instead of the image link that the failed variant
        // uses.
        return "\u2714\ufe0f Configuration change completed successfully. <br>\n"
                + "<br>\n"
                + createSupportTokenRow();
    }

    @Override
    public String getStatus() {
        return "SUCCESSFUL";
    }

    @Override
    public String getDescription() {
        return "Configuration change finished.";
    }

}
