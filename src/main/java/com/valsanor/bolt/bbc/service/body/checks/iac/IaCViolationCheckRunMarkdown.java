/*
 * Supplies the shared name, hidden header name and status messages for the IaC check. The found
 * and no-violation subclasses add only the markdown body and the status.
 */
package com.valsanor.bolt.bbc.service.body.checks.iac;

import com.valsanor.bolt.bbc.service.body.checks.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;

public abstract class IaCViolationCheckRunMarkdown extends CheckRunMarkdown {

    public IaCViolationCheckRunMarkdown(IaCViolationCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }


    @Override
    public String getName() {
        return "Mend IaC Check";
    }

    /**
     * Each check type returns its own hidden header name, which sets its comments apart from those
     * of the license and configuration checks.
     */
    @Override
    public String getCommentHiddenHeaderName() {
        return "MEND-IAC";
    }

    @Override
    public String getSuccessMessage() {
        return "The Mend IaC check completed successfully";
    }

    @Override
    public String getInProgressMessage() {
        return "The Mend IaC check is in progress, please wait";
    }

    @Override
    public String getFailedMessage() {
        return "The Mend IaC check failed, please read the commit comment for more details";
    }


}
