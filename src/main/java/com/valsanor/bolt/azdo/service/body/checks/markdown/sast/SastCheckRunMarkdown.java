/*
 * Common base for the SAST check bodies: each subclass writes its own text in createMarkdown,
 * while this class supplies the hidden header name that marks the commit comment and a typed view
 * of the publish model.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.sast;

import com.valsanor.bolt.azdo.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

/**
 * Base for the code security (SAST) check bodies. There is no SAST commit check type, so these
 * bodies set no commit status; they are kept as the commit comment with this hidden header.
 */
public abstract class SastCheckRunMarkdown extends CheckRunMarkdown {

    public SastCheckRunMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getCommentHiddenHeaderName() {
        // Every SAST body returns this same fixed name, so they all share one hidden header.
        return "MEND-SAST";
    }

    protected SastCheckRunPublishModel getModel() {
        return (SastCheckRunPublishModel) checkRunPublishModel;
    }
}
