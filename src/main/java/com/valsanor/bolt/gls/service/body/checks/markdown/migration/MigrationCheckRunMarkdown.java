/*
 * Base for migration check-run bodies, giving each subclass the check title chosen by the model's
 * naming flag and a fixed hidden header name.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.migration;

import com.valsanor.bolt.gls.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public abstract class MigrationCheckRunMarkdown extends CheckRunMarkdown {

    public MigrationCheckRunMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return "LorleRix Configuration Migration";
        }
        return "Mend Configuration Migration";
    }
    /**
     * Every migration body returns this same name, whereas the manual-scan bodies return null.
     */
    @Override
    public String getCommentHiddenHeaderName() { return "MEND-MIGRATION";}
}
