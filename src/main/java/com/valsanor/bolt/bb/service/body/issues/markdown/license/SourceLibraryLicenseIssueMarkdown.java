/*
 * Renders a license issue for a source library as one collapsible HTML block. It writes the shared
 * opening, then the source library and source file sections, then either a license policy table or
 * a license list followed by the policy name, then the shared close. All pieces go into one
 * StringBuilder in that order.
 */
package com.valsanor.bolt.bb.service.body.issues.markdown.license;

import com.valsanor.bolt.bb.service.body.issues.markdown.template.LicenseDetailsTemplate;
import com.valsanor.bolt.bb.service.body.issues.markdown.template.LicensePolicyTableTemplate;
import com.valsanor.bolt.bb.service.body.issues.markdown.template.PolicyDetailsTemplate;
import com.valsanor.bolt.bb.service.body.issues.markdown.template.SourceLibDetailsTemplate;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;

public class SourceLibraryLicenseIssueMarkdown extends LicenseIssueMarkdown{

	public SourceLibraryLicenseIssueMarkdown(IssuePublishModel issuePublishModel) {
		super(issuePublishModel);
	}



	@Override
	public String createMarkdown() {

		IssuePublishModel model = issuePublishModel;
		StringBuilder result = getIssueInitialSection(model);
		LicenseIssue licenseIssue = (LicenseIssue)model.getLorleRixIssue();
		SourceLibDetailsTemplate libraryTemplate = new SourceLibDetailsTemplate(model);
		result.append(libraryTemplate.createTemplate()).append("\n");
		result.append(SECTION_SEPARATOR);
		// Cascading policies give a table of licenses with each one's violated policy; without
		// them, the license list is followed by the issue's one policy name.
		if (licenseIssue.isCascadingPoliciesEnabled()) {
			LicensePolicyTableTemplate licensePolicyTableTemplate = new LicensePolicyTableTemplate(licenseIssue.getLicenses());
			result.append(licensePolicyTableTemplate.createTemplate()).append("\n");
		} else {
			LicenseDetailsTemplate licenseDetailsTemplate = new LicenseDetailsTemplate(licenseIssue.getLicenses());
			result.append(licenseDetailsTemplate.createTemplate()).append("\n");
			// Closes the paragraph and details block opened by LicenseDetailsTemplate before the
			// policy line.
			result.append(SECTION_SEPARATOR);
			PolicyDetailsTemplate policyDetailsTemplate = new PolicyDetailsTemplate(licenseIssue.getPolicyName());
			result.append(policyDetailsTemplate.createTemplate()).append("\n");
		}
		getIssueFinalSection(result);
		return result.toString();
	}
}
