/*
 * Base for IaC check-run bodies. It supplies only the check name, chosen by the model's flag, and
 * leaves the body, status, description and type to the found and no-violation subclasses.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown.iac;

import com.valsanor.bolt.bb.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;

public abstract class IaCViolationCheckRunMarkdown extends CheckRunMarkdown {

    public IaCViolationCheckRunMarkdown(IaCViolationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        // Either subclass gets the same name for the same flag value, so both outcomes appear
        // under one check name.
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return  "LorleRix IaC Check";
        }
        return "Mend IaC Check";
    }

}
