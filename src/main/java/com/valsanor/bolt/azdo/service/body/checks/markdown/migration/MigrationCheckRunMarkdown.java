/*
 * Shared base for the migration check-run renderers; it only fixes the hidden comment header name,
 * which all migration states share. Commit check type and commit state are left to the parent
 * class.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.migration;

import com.valsanor.bolt.azdo.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public abstract class MigrationCheckRunMarkdown extends CheckRunMarkdown {

    public MigrationCheckRunMarkdown(MigrationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getCommentHiddenHeaderName() {
        return "MEND-MIGRATION";
    }
}
