/*
 * Shared base for migration check-run bodies. It fixes the check name, the hidden comment header
 * name and empty in-progress, success and failure messages. Each subclass supplies only
 * createMarkdown and getStatus.
 */
package com.valsanor.bolt.bbc.service.body.checks.migration;

import com.valsanor.bolt.bbc.service.body.checks.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;

public abstract class MigrationCheckRunMarkdown extends CheckRunMarkdown {

    public MigrationCheckRunMarkdown( MigrationCheckRunPublishModel migrationCheckRunPublishModel ){
        super(migrationCheckRunPublishModel);
    }

    @Override
    public String getName() {
        return "Mend Configuration Migration";
    }

    @Override
    public String getCommentHiddenHeaderName(){
        return "MEND-MIGRATION";
    }

    /**
     * These three messages are empty strings here, not null as in the manual scan bodies.
     */
    @Override
    public String getInProgressMessage() {
        return "";
    }

    @Override
    public String getSuccessMessage() {
        return "";
    }

    @Override
    public String getFailedMessage() {
        return "";
    }
}
