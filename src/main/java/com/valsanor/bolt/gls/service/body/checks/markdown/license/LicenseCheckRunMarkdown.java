/*
 * Shared base for the license check-run bodies. It chooses the display name from the model's
 * naming flag and returns a fixed hidden header name. It also gives subclasses a hierarchy helper.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.license;

import com.valsanor.bolt.gls.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.ws.Library;

import java.util.List;

public abstract class LicenseCheckRunMarkdown extends CheckRunMarkdown {

    public LicenseCheckRunMarkdown(LicenseCheckRunPublishModel checkRunPublishModel){
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return "Initech License Check";
        } else {
            return "Acme License Check";
        }
    }

    @Override
    public String getCommentHiddenHeaderName() {
        return "MEND-LICENSE";
    }

    /**
     * Passes the paths with a fixed license-violation caption to the two-argument base method, so
     * every license hierarchy shares that caption.
     */
    protected String getHierarchyString(List<Library> dependencyPaths) {
        return getHierarchyString(dependencyPaths, "Library containing License Policy Violation");
    }
}
