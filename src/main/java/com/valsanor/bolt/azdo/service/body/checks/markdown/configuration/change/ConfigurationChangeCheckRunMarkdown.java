/*
 * Base for the configuration-change renderers. It fixes the hidden comment header name and the
 * CONFIGURATION commit check type for the failed and finished variants. Subclasses supply the
 * markdown body, the commit state and the description.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.configuration.change;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitCheckType;
import com.valsanor.bolt.azdo.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;

public abstract class ConfigurationChangeCheckRunMarkdown extends CheckRunMarkdown
{
	public ConfigurationChangeCheckRunMarkdown(ConfigurationChangeCheckRunPublishModel checkRunPublishModel)
	{
		super(checkRunPublishModel);
	}
	
	@Override
    public String getCommentHiddenHeaderName()
    {
        // The same constant header name is returned for both configuration-change variants.
        return "MEND-CONFIGURATION-CHANGE";
    }
	
	@Override
    protected AzdoCommitCheckType getAzdoCommitCheckType()
    {
        return AzdoCommitCheckType.CONFIGURATION;
    }
}
