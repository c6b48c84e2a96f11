/*
 * Base for the license renderers. It supplies the hidden comment header name, the LICENSE commit
 * check type, and a dependency-hierarchy helper used by the found-violations variant.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.license;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitCheckType;
import com.valsanor.bolt.azdo.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.ws.Library;

import java.util.List;

public abstract class LicenseCheckRunMarkdown extends CheckRunMarkdown {

	public LicenseCheckRunMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
		super(checkRunPublishModel);
	}

	@Override
	public String getCommentHiddenHeaderName() {
		return "MEND-LICENSE";
	}

	@Override
    protected AzdoCommitCheckType getAzdoCommitCheckType()
    {
        return AzdoCommitCheckType.LICENSE;
    }

    /**
     * Delegates to the inherited two-argument helper, passing a fixed caption for the library that
     * holds the violation.
     */
    protected String getHierarchyString(List<Library> libraries) {
        return getHierarchyString(libraries, "Library containing License Policy Violation");
    }
}
