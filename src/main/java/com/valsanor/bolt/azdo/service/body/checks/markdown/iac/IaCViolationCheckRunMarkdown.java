/*
 * Base for the IaC renderers, giving the found and no-violations variants their hidden comment
 * header name and the IAC commit check type.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.iac;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitCheckType;
import com.valsanor.bolt.azdo.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;

public abstract class IaCViolationCheckRunMarkdown extends CheckRunMarkdown {

    public IaCViolationCheckRunMarkdown(IaCViolationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getCommentHiddenHeaderName() {
        return "MEND-IAC";
    }
    
    @Override
    protected AzdoCommitCheckType getAzdoCommitCheckType()
    {
        // Both IaC subclasses report under this commit check type.
        return AzdoCommitCheckType.IAC;
    }
}
