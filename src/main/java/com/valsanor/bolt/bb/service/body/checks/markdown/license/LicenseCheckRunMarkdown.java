/*
 * Shared base for both license summaries: it picks the check name from a flag on the publish model
 * and reports the fixed "license" type, leaving markdown, status and description to the
 * subclasses.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown.license;

import com.valsanor.bolt.bb.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.service.ScmService;

/**
 * Base for the license check runs. It fixes the name and the "license" type, under which the
 * build status key and the summary are stored.
 */
public abstract class LicenseCheckRunMarkdown extends CheckRunMarkdown {

    public LicenseCheckRunMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        // The flag on the publish model chooses between the old and current names held as
        // ScmService constants.
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return ScmService.LICENSE_CHECK_RUN_NAME_OLD;
        }
        return ScmService.LICENSE_CHECK_RUN_NAME;
    }

    @Override
    public String getType() {
        // This type string is the same for every license summary, so both subclasses share one
        // stored key.
        return "license";
    }
}
