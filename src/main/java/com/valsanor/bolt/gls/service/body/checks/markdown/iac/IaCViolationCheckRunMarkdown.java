/*
 * Shared base for the IaC check-run bodies. It chooses the display name from the model's naming
 * flag and returns a fixed hidden header name; subclasses add the body text and status.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.iac;

import com.valsanor.bolt.gls.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;

public abstract class IaCViolationCheckRunMarkdown extends CheckRunMarkdown {

    public IaCViolationCheckRunMarkdown(IaCViolationCheckRunPublishModel checkRunPublishModel){
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return "Initech IaC Check";
        } else {
            return "Acme IaC Check";
        }
    }

    @Override
    public String getCommentHiddenHeaderName() {
        return "MEND-IAC";
    }

}
