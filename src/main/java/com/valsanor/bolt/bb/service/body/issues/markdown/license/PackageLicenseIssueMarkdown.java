/*
 * Renders a license issue for a package library as one collapsible HTML block. It writes the
 * shared opening, then the package details, then either a license policy table or separate license
 * and policy sections, then the shared close. Each section is appended to the same StringBuilder
 * in that order.
 */
package com.valsanor.bolt.bb.service.body.issues.markdown.license;

import com.valsanor.bolt.bb.service.body.issues.markdown.template.LicenseDetailsTemplate;
import com.valsanor.bolt.bb.service.body.issues.markdown.template.LicensePolicyTableTemplate;
import com.valsanor.bolt.bb.service.body.issues.markdown.template.PackageDetailsTemplate;
import com.valsanor.bolt.bb.service.body.issues.markdown.template.PolicyDetailsTemplate;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;

public class PackageLicenseIssueMarkdown extends LicenseIssueMarkdown {


	public PackageLicenseIssueMarkdown(IssuePublishModel issuePublishModel) {
		super(issuePublishModel);
	}


	@Override
	public String createMarkdown() {
		IssuePublishModel model = issuePublishModel;
		StringBuilder result = getIssueInitialSection(model);
		LicenseIssue licenseIssue = (LicenseIssue)model.getLorleRixIssue();
		PackageDetailsTemplate libraryTemplate = new PackageDetailsTemplate(model);
		result.append(libraryTemplate.createTemplate()).append("\n");
		result.append(SECTION_SEPARATOR);
		// With cascading policies, one table pairs each license with the policy it violates;
		// otherwise the licenses are listed and the issue's single policy name follows.
		if (licenseIssue.isCascadingPoliciesEnabled()) {
			LicensePolicyTableTemplate licensePolicyTableTemplate = new LicensePolicyTableTemplate(licenseIssue.getLicenses());
			result.append(licensePolicyTableTemplate.createTemplate()).append("\n");
		} else {
			LicenseDetailsTemplate licenseDetailsTemplate = new LicenseDetailsTemplate(licenseIssue.getLicenses());
			result.append(licenseDetailsTemplate.createTemplate()).append("\n");
			// The separator closes the paragraph and details block that LicenseDetailsTemplate
			// leaves open.
			result.append(SECTION_SEPARATOR);
			PolicyDetailsTemplate policyDetailsTemplate = new PolicyDetailsTemplate(licenseIssue.getPolicyName());
			result.append(policyDetailsTemplate.createTemplate()).append("\n");
		}
		getIssueFinalSection(result);
		return result.toString();
	}
}
