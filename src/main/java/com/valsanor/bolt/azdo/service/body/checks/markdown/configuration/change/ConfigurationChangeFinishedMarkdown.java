/*
 * Renders a successful configuration change as a fixed check-mark line plus the support-token row,
 * with a SUCCEEDED commit state. The pull-request status is inherited, since it is not overridden
 * here.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.configuration.change;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitStateType;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;

public class ConfigurationChangeFinishedMarkdown extends ConfigurationChangeCheckRunMarkdown {

	public ConfigurationChangeFinishedMarkdown(ConfigurationChangeCheckRunPublishModel checkRunPublishModel) {
		super(checkRunPublishModel);
	}

	@Override
	public String createMarkdown() {
		// Nothing from the model is read here; only the support-token row can vary between
		// comments.
		return ":heavy_check_mark: Configuration change completed successfully. <br>\n"
                 + "<br>\n"
                 + createSupportTokenRow();
	}
	
	@Override
    protected AzdoCommitStateType getAzdoCommitStateType()
    {
        return AzdoCommitStateType.SUCCEEDED;
    }

    @Override
    protected String getCommitStatusDescription()
    {
        return "Configuration change completed successfully";
    }

}
