/*
 * Supplies the display name and the hidden comment header shared by the code security check runs,
 * and leaves the markdown body to subclasses.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.sast;

import com.valsanor.bolt.gls.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

public abstract class SastCheckRunMarkdown extends CheckRunMarkdown {

    public SastCheckRunMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        // The model flag picks one of two fixed check titles, so no other name can be returned.
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return "LorleRix Code Security Check";
        } else {
            return "Mend Code Security Check";
        }
    }

    @Override
    public String getCommentHiddenHeaderName() {
        return "MEND-SAST";
    }

}
