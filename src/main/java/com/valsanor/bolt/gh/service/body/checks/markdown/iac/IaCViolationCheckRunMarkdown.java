package com.valsanor.bolt.gh.service.body.checks.markdown.iac;

import com.valsanor.bolt.gh.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;

/**
 * Base for IaC check runs. The name depends on isUseLorleRixCheckNames, and the title is fixed.
 */
public abstract class IaCViolationCheckRunMarkdown extends CheckRunMarkdown {
    public IaCViolationCheckRunMarkdown(IaCViolationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return "LorleRix IaC Check";
        }
        return "Mend IaC Check";
    }

    @Override
    public String getTitle() {
        return "IaC Report";
    }
}
