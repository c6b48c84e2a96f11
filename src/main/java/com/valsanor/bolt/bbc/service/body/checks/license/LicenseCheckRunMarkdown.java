/*
 * Supplies the shared name, hidden header name, status messages and hierarchy label for the
 * license check. The found and no-violation subclasses provide the markdown body and the status.
 */
package com.valsanor.bolt.bbc.service.body.checks.license;

import com.valsanor.bolt.bbc.service.body.checks.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.ws.Library;

import java.util.List;

public abstract class LicenseCheckRunMarkdown extends CheckRunMarkdown {


    public LicenseCheckRunMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }


    @Override
    public String getName() {
        return "Mend License Check";
    }

    @Override
    public String getCommentHiddenHeaderName() {
        return "MEND-LICENSE";
    }

    /**
     * Passes the base-class hierarchy builder a fixed label, so each license body uses the same
     * label.
     */
    protected String getHierarchyString(List<Library> libraries) {
        return getHierarchyString(libraries, "Library containing License Policy Violation");
    }

    @Override
    public String getSuccessMessage() {
        return "The Mend license check completed successfully";
    }

    @Override
    public String getInProgressMessage() {
        return "The Mend license check is in progress, please wait";
    }

    @Override
    public String getFailedMessage() {
        return "The Mend license check failed, please read the commit comment for more details";
    }
}
