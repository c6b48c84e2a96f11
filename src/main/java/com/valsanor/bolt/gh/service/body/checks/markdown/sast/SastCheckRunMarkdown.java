/*
 * Common base for static-analysis check runs: it fixes the report title and chooses between two
 * check names using a flag on the publish model.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.sast;

import com.valsanor.bolt.gh.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

public abstract class SastCheckRunMarkdown extends CheckRunMarkdown {

    public SastCheckRunMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        // The flag alone selects which of the two fixed names is shown.
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return "LorleRix Code Security Check";
        } else {
            return "Mend Code Security Check";
        }
    }

    @Override
    public String getTitle() {
        return "Code Security Report";
    }
}
