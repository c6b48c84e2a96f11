/*
 * Shared base for the license check-run markdown classes in this package. It chooses the check
 * name from a flag on the publish model, fixes the title to "License Report", and supplies a
 * hierarchy helper that passes a license-specific label to the parent's two-argument
 * getHierarchyString.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.license;

import com.valsanor.bolt.gh.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.ws.Library;

import java.util.List;

public abstract class LicenseCheckRunMarkdown extends CheckRunMarkdown {

    public LicenseCheckRunMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return "LorleRix License Check";
        } else {
            return "Mend License Check";
        }
    }

    @Override
    public String getTitle() {
        return "License Report";
    }

    /**
     * Used by FoundLicenseViolationsMarkdown to render a package's dependency tree under the label
     * for the library that holds the violation.
     */
    protected String getHierarchyString(List<Library> libraries) {
        return getHierarchyString(libraries, "Library containing License Policy Violation");
    }

}
