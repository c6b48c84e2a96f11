/*
 * Supplies the shared name, hidden header name and status messages for the configuration-change
 * check. Its subclasses differ only in the markdown body they build and in the status they report,
 * so a change to any string here reaches both the failed and the finished output.
 */
package com.valsanor.bolt.bbc.service.body.checks.change;

import com.valsanor.bolt.bbc.service.body.checks.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;

public abstract class ConfigurationChangeCheckRunMarkdown extends CheckRunMarkdown {



    public ConfigurationChangeCheckRunMarkdown(ConfigurationChangeCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        return "Mend Configuration Change";
    }

    @Override
    public String getCommentHiddenHeaderName() {
        return "MEND-CONFIGURATION-CHANGE";
    }

    @Override
    public String getSuccessMessage() {
        return "The Mend configuration check completed successfully";
    }

    @Override
    public String getInProgressMessage() {
        // Unlike the IaC and license checks, this one has no in-progress text, so an empty string
        // is returned.
        return "";
    }

    @Override
    public String getFailedMessage() {
        return "The Mend configuration check failed, please read the commit comment for more details";
    }

}
