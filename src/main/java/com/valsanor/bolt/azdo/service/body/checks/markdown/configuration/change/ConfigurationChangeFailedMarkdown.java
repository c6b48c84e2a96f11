/*
 * Renders a failed configuration change as a failure icon, the model's error message and the
 * support-token row. The pull-request status is ERROR and the commit state is FAILED.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.configuration.change;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitStateType;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;

public class ConfigurationChangeFailedMarkdown extends ConfigurationChangeCheckRunMarkdown{
	
	private static String failedImage = "https://images.example/completed_failed.png";

	public ConfigurationChangeFailedMarkdown(ConfigurationChangeCheckRunPublishModel checkRunPublishModel)
	{
		super(checkRunPublishModel);
	}

	@Override
	public String createMarkdown()
	{
		// The constructor accepts only this model type, so this downcast of the inherited field
		// holds for instances built here.
		ConfigurationChangeCheckRunPublishModel model = (ConfigurationChangeCheckRunPublishModel) checkRunPublishModel;
        return "<a href=\"#\"><img src='" + failedImage + "' width=18 height=18></a> " + model.getErrorMessage() + "</br></br>" + createSupportTokenRow();
	}

	@Override
	public AzdoPullRequestCheckStatusType getPullRequestCheckStatus()
	{
		// Returns ERROR, whereas the found-violation renderers in this document return FAILED for
		// their pull-request status.
		return AzdoPullRequestCheckStatusType.ERROR;
	}

	@Override
    protected AzdoCommitStateType getAzdoCommitStateType()
    {
        return AzdoCommitStateType.FAILED;
    }

    @Override
    protected String getCommitStatusDescription()
    {
        return "Unsuccessful configuration change, fix required";
    }

}
